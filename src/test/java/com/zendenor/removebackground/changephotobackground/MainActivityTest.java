/*
 * Starts the app from the launcher activity declared in the manifest and checks the photo pick
 * that leads into the eraser editor. A cancelled pick must start nothing and leave the screen
 * open. An accepted pick must start EraserActivity carrying the picked Uri, and an editor opened
 * on that Uri must load the photo.
 */
package com.zendenor.removebackground.changephotobackground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** J1, and the app's start: the launcher from the manifest picks a photo into the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void launcherPicksPhotoIntoEditor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The activity class comes from the package manager's launch intent, so the test follows
        // whatever activity the manifest marks as the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ShadowActivity screen = shadowOf(main);

        main.findViewById(R.id.btn_pick).performClick();
        Intent pick = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A cancelled result with null data must queue no intent and must not finish the screen.
        screen.receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(screen.getNextStartedActivity());
        assertFalse(main.isFinishing());

        main.findViewById(R.id.btn_pick).performClick();
        Uri photo = Editor.photo();
        // The pick intent is consumed from the queue here, so the next read returns only what the
        // result handling started.
        screen.receiveResult(screen.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(photo));
        Intent editor = screen.getNextStartedActivity();
        assertEquals(EraserActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(photo, editor.getData());
        // The editor, opened on the picked Uri, must produce a final bitmap 320 wide.
        assertEquals(320, Editor.drawingView(Editor.open(editor.getData())).getFinalBitmap().getWidth());
    }
}
