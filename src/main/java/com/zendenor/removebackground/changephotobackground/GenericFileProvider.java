/*
 * Declares an empty subclass of FileProvider that adds no behaviour.
 */
package com.zendenor.removebackground.changephotobackground;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
