/*
 * Runs EraserActivity under Robolectric with native graphics and checks the edited image pixel by
 * pixel after button clicks and synthetic touches. Most tests open the editor through Editor with
 * storage granted; the first test instead goes through the permission prompt itself. Touches are
 * in DrawingView coordinates, and a finger at y 95 acts at image y 20 because of the 75 px offset.
 * Pixel expectations come from the brush radius, the fill threshold and the lasso square, as
 * traced in the comments beside each test.
 */
package com.zendenor.removebackground.changephotobackground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J2 to J11 in the editor. The photo shows at 320x160: white, grey over x 0-40, blue over
 * (120,40)-(200,120). Tools work 75 px (the offset slider's start) above the finger.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraserActivityTest {

    /**
     * Reads from a fresh copy each time, so it always reflects the latest edit.
     */
    private static int alpha(DrawingView view, int x, int y) {
        return Color.alpha(view.getFinalBitmap().getPixel(x, y));
    }

    @Test
    public void importAsksForStorageThenFitsPhotoOverTiles() throws Exception {
        // Built without granted permissions, so the import has to wait for the permission request.
        EraserActivity editor = Robolectric.buildActivity(EraserActivity.class, new Intent().setData(Editor.photo())).setup().get();
        editor.findViewById(R.id.erase_btn).performClick();
        // A tool click before the import finishes only shows a warning.
        assertEquals(editor.getString(R.string.import_img_warning), ShadowToast.getTextOfLatestToast());

        Editor.waitFor(() -> shadowOf(editor).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(editor).getLastRequestedPermission();
        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
        // Both permissions denied: no DrawingView is added.
        editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {denied, denied});
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Editor.drawingView(editor));

        editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {granted, granted});
        Editor.waitFor(() -> Editor.drawingView(editor) != null);
        Bitmap image = Editor.drawingView(editor).getFinalBitmap();
        // The 160x80 photo scaled by 2 fits the 320x350 area; (160,80) is the centre of the blue
        // square, which spans 120 to 200 by 40 to 120.
        assertEquals(320, image.getWidth());
        assertEquals(160, image.getHeight());
        assertEquals(Color.BLUE, image.getPixel(160, 80));
        Bitmap tiles = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.tbg_img)).getDrawable()).getBitmap();
        // The tiles fill the 350 px height of the area, and the two pixels check the tile pattern.
        assertEquals(350, tiles.getHeight());
        assertEquals(Color.rgb(204, 204, 204), tiles.getPixel(16, 0));
        assertEquals(Color.WHITE, tiles.getPixel(12, 12));
    }

    @Test
    public void unreadablePhotoShowsErrorAndCloses() {
        // A file that does not exist makes the import fail.
        EraserActivity editor = Editor.open(Uri.fromFile(new File("/no/such/photo.png")));
        assertTrue(editor.isFinishing());
        assertEquals(editor.getString(R.string.import_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eraseClearsUnderOffsetBrushAndSaveOpensFeather() throws Exception {
        EraserActivity editor = Editor.open(Editor.photo());
        editor.findViewById(R.id.erase_btn).performClick();
        // The offset moves the stroke to y 20 from x 60 to 100; a radius of 20 clears (80,20),
        // leaves (80,45) white 25 px away, and leaves the finger's own spot (80,95) untouched.
        Editor.drag(Editor.drawingView(editor), 60, 95, 100, 95);

        Bitmap cut = Editor.saved(editor);
        assertEquals(0, Color.alpha(cut.getPixel(80, 20)));
        assertEquals(Color.WHITE, cut.getPixel(80, 45));
        assertEquals(Color.WHITE, cut.getPixel(80, 95));
        assertEquals(320, cut.getWidth());
        // Saving puts the cut into EraserActivity's static bitmap and starts FeatherActivity.
        assertEquals(FeatherActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void autoClearsNearColoursAndThresholdSliderReapplies() throws Exception {
        EraserActivity editor = Editor.open(Editor.photo());
        DrawingView view = Editor.drawingView(editor);
        editor.findViewById(R.id.auto_btn).performClick();
        // A tap acting at (80,20) on white clears the connected white and the grey stripe at the
        // starting threshold, while the blue square differs too much and stays.
        Editor.drag(view, 80, 95);
        assertEquals(0, alpha(view, 80, 20));
        assertEquals(0, alpha(view, 20, 20));
        assertEquals(Color.BLUE, view.getFinalBitmap().getPixel(160, 80));

        SeekBar threshold = editor.findViewById(R.id.threshold_seekbar);
        threshold.setProgress(0);
        // Stopping the slider replays the fill from the pre-touch snapshot; at threshold 0 only
        // exact white clears, so the grey comes back.
        shadowOf(threshold).getOnSeekBarChangeListener().onStopTrackingTouch(threshold);
        assertEquals(0, alpha(view, 80, 20));
        assertEquals(Editor.GREY, view.getFinalBitmap().getPixel(20, 20));
    }

    @Test
    public void restorePaintsOriginalBackUnderGreenGuide() throws Exception {
        EraserActivity editor = Editor.open(Editor.photo());
        DrawingView view = Editor.drawingView(editor);
        // The first child of main_rel is the layer the test calls the green guide, hidden in erase
        // mode and shown in restore mode.
        View greenLayer = ((android.view.ViewGroup) editor.findViewById(R.id.main_rel)).getChildAt(0);
        editor.findViewById(R.id.erase_btn).performClick();
        Editor.drag(view, 60, 95, 100, 95);
        assertEquals(View.GONE, greenLayer.getVisibility());

        editor.findViewById(R.id.restore_btn).performClick();
        assertEquals(View.VISIBLE, greenLayer.getVisibility());
        // The same stroke in restore mode paints the original white back at (80,20).
        Editor.drag(view, 60, 95, 100, 95);
        assertEquals(Color.WHITE, view.getFinalBitmap().getPixel(80, 20));
    }

    @Test
    public void lassoCutsOutsideThenInside() throws Exception {
        EraserActivity editor = Editor.open(Editor.photo());
        DrawingView view = Editor.drawingView(editor);
        View offsetBar = editor.findViewById(R.id.offset_seekbar_lay);
        editor.findViewById(R.id.lasso_btn).performClick();
        assertEquals(View.VISIBLE, offsetBar.getVisibility());
        // A finger square from 130 to 190 by 125 to 185 acts at 50 to 110 in y, inside the blue
        // square.
        Editor.drag(view, 130, 125, 190, 125, 190, 185, 130, 185);
        assertEquals(View.GONE, offsetBar.getVisibility());

        // The outside cut clears white at (80,20) and keeps the blue centre.
        editor.findViewById(R.id.outside_cut_lay).performClick();
        assertEquals(0, alpha(view, 80, 20));
        assertEquals(Color.BLUE, view.getFinalBitmap().getPixel(160, 80));

        // The first cut used the path up, so a new lasso is drawn before the inside cut.
        Editor.drag(view, 130, 125, 190, 125, 190, 185, 130, 185);
        editor.findViewById(R.id.inside_cut_lay).performClick();
        assertEquals(0, alpha(view, 160, 80));
    }

    /**
     * Builds one event with pointer ids 0 to n-1 at the given positions.
     */
    private static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void zoomScalesAndDragsAreaAndBrushKeepsScreenSize() throws Exception {
        EraserActivity editor = Editor.open(Editor.photo());
        View main_rel = editor.findViewById(R.id.main_rel);
        editor.findViewById(R.id.zoom_btn).performClick();
        // The pointer index, 1 here, is packed into the action bits above the shift.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(main_rel, MotionEvent.ACTION_DOWN, 100, 80);
        touch(main_rel, secondDown, 100, 80, 200, 80);
        // The span grows from 100 to 200, so the scale doubles to 2.
        touch(main_rel, MotionEvent.ACTION_MOVE, 50, 80, 250, 80);
        // The second finger lifts, and the first, now at (50,80), becomes the drag reference.
        touch(main_rel, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 80, 250, 80);
        // Moving from (50,80) to (70,90) translates the area by 20 and 10.
        touch(main_rel, MotionEvent.ACTION_MOVE, 70, 90);
        touch(main_rel, MotionEvent.ACTION_UP, 70, 90);
        assertEquals(2f, main_rel.getScaleX(), 0.01f);
        assertEquals(20f, main_rel.getTranslationX(), 0.01f);
        assertEquals(10f, main_rel.getTranslationY(), 0.01f);

        editor.findViewById(R.id.erase_btn).performClick();
        DrawingView view = Editor.drawingView(editor);
        // At scale 2 the offset is 37.5 image px, so the tap acts at (80,20); the radius of 10
        // image px leaves (80,35), 15 px away, opaque.
        Editor.drag(view, 80, 57.5f);
        assertEquals(0, alpha(view, 80, 20));
        assertEquals(255, alpha(view, 80, 35));
    }

    @Test
    public void undoAndRedoStepWithCountsOnButtons() throws Exception {
        EraserActivity editor = Editor.open(Editor.photo());
        DrawingView view = Editor.drawingView(editor);
        TextView undoSteps = editor.findViewById(R.id.txt_undo), redoSteps = editor.findViewById(R.id.txt_redo);
        View undo = editor.findViewById(R.id.btn_undo), redo = editor.findViewById(R.id.btn_redo);
        editor.findViewById(R.id.erase_btn).performClick();
        Editor.drag(view, 60, 95, 100, 95);
        // The second stroke acts at image y 60, which gives two undo steps.
        Editor.drag(view, 60, 135, 100, 135);
        assertEquals("2", undoSteps.getText().toString());
        assertFalse(redo.isEnabled());

        undo.performClick();
        // Waits until the counts update after the click.
        Editor.waitFor(() -> redoSteps.getText().toString().equals("1"));
        assertEquals("1", undoSteps.getText().toString());
        // The undo restores white at y 60, while the first stroke at y 20 stays cleared.
        assertEquals(Color.WHITE, view.getFinalBitmap().getPixel(80, 60));
        assertEquals(0, alpha(view, 80, 20));

        redo.performClick();
        Editor.waitFor(() -> redoSteps.getText().toString().equals("0"));
        assertEquals("2", undoSteps.getText().toString());
        assertFalse(redo.isEnabled());
        assertTrue(undo.isEnabled());
        assertEquals(0, alpha(view, 80, 60));
    }

    @Test
    public void backgroundButtonCyclesSixTiles() throws Exception {
        EraserActivity editor = Editor.open(Editor.photo());
        ImageView tiles = editor.findViewById(R.id.tbg_img);
        int[] colours = {Color.rgb(179, 220, 255), Color.rgb(255, 196, 220), Color.rgb(190, 240, 190),
                Color.rgb(255, 240, 160), Color.rgb(215, 200, 255), Color.rgb(204, 204, 204)};
        // Each click shows the next tile set, checked by its pixel at (0,0).
        for (int colour : colours) {
            editor.findViewById(R.id.btn_bg).performClick();
            assertEquals(colour, ((BitmapDrawable) tiles.getDrawable()).getBitmap().getPixel(0, 0));
        }
        // After six clicks the background index has wrapped back to 1.
        assertEquals(1, EraserActivity.curBgType);
    }

    @Test
    public void leavingAsksFirst() {
        // An Intent without data; the test only checks the confirm-before-leaving dialog.
        EraserActivity editor = Robolectric.buildActivity(EraserActivity.class, new Intent()).setup().get();
        editor.findViewById(R.id.btn_back).performClick();
        // The negative button keeps the editor open; the positive one, reached through back,
        // finishes it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.isFinishing());

        editor.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
    }
}
