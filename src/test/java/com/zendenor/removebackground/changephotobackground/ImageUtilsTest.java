/*
 * Checks two static helpers of ImageUtils under native graphics. The first is the resample that
 * scales the test photo to a requested size. The second is the mask rule, under which each output
 * pixel's alpha follows the mask.
 */
package com.zendenor.removebackground.changephotobackground;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The resample size that imports and saves rest on, and the masking rule of every save. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    @Test
    public void resampleScalesLongerSideToMaxSize() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Uri photo = Editor.photo();
        // For the 2:1 test photo the requested size becomes the width and the height is half: 350
        // gives 175, 96 gives 48 and 30 gives 15.
        int[][] sizes = {{350, 175}, {96, 48}, {30, 15}};
        for (int[] size : sizes) {
            Bitmap bitmap = ImageUtils.getResampleImageBitmap(activity, photo, activity, size[0]);
            assertEquals(size[0], bitmap.getWidth());
            assertEquals(size[1], bitmap.getHeight());
        }
        // Even at 30 by 15, the pixel at (15,8) near the centre is still pure blue.
        assertEquals(Color.BLUE, ImageUtils.getResampleImageBitmap(activity, photo, activity, 30).getPixel(15, 8));
    }

    @Test
    public void maskingKeepsImageWhereMaskIsOpaque() {
        Bitmap image = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        Bitmap mask = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
        mask.setPixel(0, 0, Color.RED);
        mask.setPixel(1, 0, Color.argb(128, 0, 255, 0));
        // Only the mask's alpha matters, not its colour. An opaque red mask keeps the blue image
        // pixel, alpha 128 gives 128, and the untouched mask pixels, which are clear in a new
        // bitmap, give 0.
        Bitmap masked = ImageUtils.bitmapmasking(image, mask);
        assertEquals(Color.BLUE, masked.getPixel(0, 0));
        assertEquals(128, Color.alpha(masked.getPixel(1, 0)));
        assertEquals(0, Color.alpha(masked.getPixel(2, 0)));
    }
}
