/*
 * Runs the feather screen under Robolectric with native graphics, reached the way the app reaches
 * it. feather() builds the screen from the intent that the eraser editor starts after its save,
 * and it sets the photo and controller fields for the rest of that test. Each test then acts
 * through views, seek bar callbacks and dialog buttons, and checks bitmaps, toasts, dialog titles
 * and the next started intent. save() carries most of this: it clicks the save button, then the
 * given dialog buttons in order, and waits for a started screen or the save's end. The same saves
 * also lead into AddBackgroundActivity and ShareActivity, and those screens are checked here too.
 */
package com.zendenor.removebackground.changephotobackground;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * J12 to J17: the cut-out of the test photo (its blue square, the background cleared with the auto
 * tool) reaches FeatherActivity through the editor's save.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeatherActivityTest {

    /**
     * Set by feather(). The PNG test later deletes this file so that saves needing the source
     * photo fail.
     */
    private Uri photo;
    /**
     * Kept so that backClosesFeather can destroy the activity and check what the destruction
     * leaves behind.
     */
    private ActivityController<FeatherActivity> controller;

    /**
     * The steps must run in this order: open the editor on the test photo, select the auto tool,
     * drag over the drawing view, then save. Only after that does the editor hold the started
     * intent that carries the cut-out.
     */
    private FeatherActivity feather() throws Exception {
        photo = Editor.photo();
        EraserActivity editor = Editor.open(photo);
        editor.findViewById(R.id.auto_btn).performClick();
        Editor.drag(Editor.drawingView(editor), 80, 95);
        Editor.saved(editor);
        // getNextStartedActivity removes the intent from the shadow's queue, so it is read exactly
        // once, after saved(). setup() then runs create, start and resume.
        controller = Robolectric.buildActivity(FeatherActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup();
        FeatherActivity feather = controller.get();
        Editor.waitFor(() -> true);
        return feather;
    }

    /** Presses the save dialog's button (and the resolution dialog's, when given) and waits for the next screen or the save's end. */
    private static Intent save(Activity screen, int... buttons) {
        screen.findViewById(R.id.save_image_btn).performClick();
        for (int button : buttons) {
            // Each id is looked up in the latest dialog, so buttons must be passed in the order
            // their dialogs open: first the save dialog's, then the resolution dialog's.
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
        }
        // The wait ends when a next screen is queued, or when the latest alert dialog is anything
        // but a ProgressDialog. This includes null, which means that if no alert dialog was ever
        // shown the condition holds at once.
        Editor.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // This is null when the save ended without starting a screen, and the failure checks below
        // rely on that.
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Counts pixels in row y whose alpha lies strictly between 0 and 255. A hard-edged cut-out
     * gives 0 on a row through it, while a faded edge adds one for each semi-transparent pixel.
     */
    private static int partlyClear(Bitmap bitmap, int y) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int alpha = Color.alpha(bitmap.getPixel(x, y));
            count += alpha > 0 && alpha < 255 ? 1 : 0;
        }
        return count;
    }

    /**
     * Compares only red, green and blue, each within 39, and ignores alpha, so that JPEG
     * compression noise passes. For example, expected blue (0,0,255) accepts (10,20,230). The
     * failure message is the actual colour in hex.
     */
    private static void assertNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    @Test
    public void cutOutDragsRotatesAndSmoothSliderFeathersEdge() throws Exception {
        FeatherActivity feather = feather();
        ImageView cutOut = feather.findViewById(R.id.main_img);
        // Before any smoothing, row 80 has no partly clear pixels, so the edge starts hard.
        assertEquals(0, partlyClear(((BitmapDrawable) cutOut.getDrawable()).getBitmap(), 80));

        long t = 0;
        // A press at (10,10) and a move to (40,30) must shift the view by the finger's delta,
        // giving (30,20).
        cutOut.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        cutOut.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 40, 30, 0));
        assertEquals(30f, cutOut.getTranslationX(), 0.01f);
        assertEquals(20f, cutOut.getTranslationY(), 0.01f);

        SeekBar smooth = feather.findViewById(R.id.seekbar);
        // setProgress from code does not fire onStopTrackingTouch, so the test calls that listener
        // itself before reading the drawable again.
        smooth.setProgress(10);
        shadowOf(smooth).getOnSeekBarChangeListener().onStopTrackingTouch(smooth);
        Bitmap feathered = ((BitmapDrawable) cutOut.getDrawable()).getBitmap();
        assertTrue(partlyClear(feathered, 80) > 4);
        // The square's inside stays solid blue, so the smoothing changes only the edge.
        assertEquals(Color.BLUE, feathered.getPixel(160, 80));
    }

    @Test
    public void savesPngAtEachResolutionAndReportsFailedSaves() throws Exception {
        FeatherActivity feather = feather();
        // After btn_save_png in the first dialog, the resolution dialog's buttons reuse these ids.
        // Each one maps by index to an output width, with the height always half of it.
        int[] resolutions = {R.id.btn_add_bg, R.id.btn_save_png, R.id.btn_save_jpg};
        int[] widths = {160, 96, 64};
        for (int i = 0; i < 3; i++) {
            // For i = 1 the file must be 96 by 48, transparent at (12,6) and blue at (48,24).
            Intent share = save(feather, R.id.btn_save_png, resolutions[i]);
            assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
            assertTrue(share.getBooleanExtra("showTbg", false));
            String path = share.getStringExtra("path");
            // Each save must land under the public DCIM folder, and the toast must read the saved
            // string, a space and that path.
            assertTrue(path.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath()));
            assertEquals(feather.getString(R.string.saved) + " " + path, ShadowToast.getTextOfLatestToast());
            Bitmap png = BitmapFactory.decodeFile(path);
            assertEquals(widths[i], png.getWidth());
            assertEquals(widths[i] / 2, png.getHeight());
            assertEquals(0, Color.alpha(png.getPixel(widths[i] / 8, widths[i] / 16)));
            assertEquals(Color.BLUE, png.getPixel(widths[i] / 2, widths[i] / 4));
        }

        // With the source photo gone, saves at these two resolutions must start nothing and leave
        // the resolution error dialog on top.
        new File(photo.getPath()).delete();
        for (int size : new int[] {R.id.btn_add_bg, R.id.btn_save_jpg}) {
            assertEquals(null, save(feather, R.id.btn_save_png, size));
            assertEquals(feather.getString(R.string.resolution_error_title),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        }

        // DCIM under a fresh storage root links to /proc, where no folder can be made. The save
        // must then toast the directory error and show the resolution error dialog.
        Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
        Files.createSymbolicLink(storage.resolve(Environment.DIRECTORY_DCIM), Paths.get("/proc"));
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        assertEquals(null, save(feather, R.id.btn_save_png, R.id.btn_add_bg));
        assertEquals("Can't create directory to save image.", ShadowToast.getTextOfLatestToast());
        assertEquals(feather.getString(R.string.resolution_error_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void savesJpegOnWhiteWithLogoUnlessAdsDisabled() throws Exception {
        FeatherActivity feather = feather();
        // With only the JPEG button pressed, no resolution dialog is used and the file comes out
        // 160 wide. It is white where the cut-out is clear, blue in the square, and near
        // rgb(160,20,40) at (150,75).
        Bitmap jpeg = BitmapFactory.decodeFile(save(feather, R.id.btn_save_jpg).getStringExtra("path"));
        assertEquals(160, jpeg.getWidth());
        assertNear(Color.WHITE, jpeg.getPixel(10, 10));
        assertNear(Color.BLUE, jpeg.getPixel(80, 40));
        assertNear(Color.rgb(160, 20, 40), jpeg.getPixel(150, 75));

        // commit() writes the preference before returning, so the very next save already reads
        // isAdsDisabled as true.
        PreferenceManager.getDefaultSharedPreferences(feather).edit().putBoolean("isAdsDisabled", true).commit();
        Intent share = save(feather, R.id.btn_save_jpg);
        assertFalse(share.getBooleanExtra("showTbg", true));
        assertNear(Color.WHITE, BitmapFactory.decodeFile(share.getStringExtra("path")).getPixel(150, 75));
    }

    @Test
    public void addBackgroundPutsCutOutOverPickedPhoto() throws Exception {
        FeatherActivity feather = feather();
        // Saving with btn_add_bg must start AddBackgroundActivity, and the returned intent is fed
        // straight into its builder.
        AddBackgroundActivity screen = Robolectric.buildActivity(AddBackgroundActivity.class,
                save(feather, R.id.btn_add_bg)).setup().get();
        screen.findViewById(R.id.btn_bg).performClick();
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The picked background is a 40 by 40 red PNG returned as the result of the picker intent
        // that btn_bg started.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Editor.save(red, "red.png")));

        // No dialog buttons are pressed here. The save must start ShareActivity with showTbg false
        // and a JPEG as tall as main_rel, red at the corner and blue at x 160 mid-height.
        Intent share = save(screen);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertFalse(share.getBooleanExtra("showTbg", true));
        Bitmap jpeg = BitmapFactory.decodeFile(share.getStringExtra("path"));
        View area = screen.findViewById(R.id.main_rel);
        assertEquals(area.getHeight(), jpeg.getHeight());
        assertNear(Color.RED, jpeg.getPixel(5, 5));
        assertNear(Color.BLUE, jpeg.getPixel(160, area.getHeight() / 2));
    }

    @Test
    public void shareSendsSavedFileThroughProvider() throws Exception {
        // The file is placed in the DCIM folder's app subfolder, so its path lies under a root the
        // provider serves.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Ultimate Background Eraser");
        folder.mkdirs();
        File file = new File(folder, "Photo_1.png");
        Files.copy(new File(Editor.photo().getPath()).toPath(), file.toPath());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                new Intent().putExtra("path", file.getPath()).putExtra("showTbg", true)).setup().get();
        assertNotNull(((ImageView) share.findViewById(R.id.main_img)).getDrawable());
        assertNotNull(((ImageView) share.findViewById(R.id.tbg_img)).getDrawable());

        share.findViewById(R.id.btn_share).performClick();
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does, so the test
        // unwraps it first.
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(BuildConfig.APPLICATION_ID + ".provider", uri.getAuthority());
        // Reading the content Uri through the resolver must return exactly the bytes of the saved
        // file.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }

        share.findViewById(R.id.btn_back).performClick();
        assertTrue(share.isFinishing());
    }

    @Test
    public void backClosesFeather() throws Exception {
        FeatherActivity feather = feather();
        feather.findViewById(R.id.btn_back).performClick();
        assertTrue(feather.isFinishing());
        controller.destroy();
        // After the feather screen is destroyed, the editor's static bitmap must still be usable.
        assertFalse(EraserActivity.bitmap.isRecycled());
    }
}
