package com.zendenor.removebackground.changephotobackground;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test photos and the steps every editor test takes from the app's own start. */
final class Editor {

    /**
     * Grey differs from white by 20 in each colour channel. The default auto threshold clears
     * both; threshold 0 keeps grey.
     */
    static final int GREY = Color.rgb(235, 235, 235);

    /**
     * A 160x80 photo: white, a grey stripe over the left 20 columns and a blue square from (60,20)
     * to (100,60). The editor (320x350 of room) shows it at twice the size.
     */
    static Uri photo() throws Exception {
        Bitmap photo = Bitmap.createBitmap(160, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(GREY);
        canvas.drawRect(0, 0, 20, 80, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(60, 20, 100, 60, paint);
        // PNG is lossless, so the editor reads back exactly these colours.
        return save(photo, "photo.png");
    }

    static Uri save(Bitmap bitmap, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Opens the editor on the photo with storage granted, and waits for the import to end. */
    static EraserActivity open(Uri uri) {
        // Granting before start lets the editor import without asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EraserActivity editor = Robolectric.buildActivity(EraserActivity.class, new Intent().setData(uri)).setup().get();
        // The wait ends on either outcome: an imported photo or a closing editor.
        waitFor(() -> drawingView(editor) != null || editor.isFinishing());
        return editor;
    }

    /** Runs the main looper, past delayed posts too, until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier done) {
        // 200 rounds of 50 ms give the 10 s limit. The real sleep lets background threads move on
        // between idles.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final idle runs whatever the last round posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DrawingView drawingView(EraserActivity editor) {
        RelativeLayout main_rel = editor.findViewById(R.id.main_rel);
        // The DrawingView is main_rel's second child, added after import; child 0 is the green
        // restore layer.
        return main_rel.getChildCount() > 1 ? (DrawingView) main_rel.getChildAt(1) : null;
    }

    /** One finger down at the first point, moved through the others and lifted at the last. */
    static void drag(View view, float... xy) {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // All events share one time. Coordinates are in the view's own space.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xy[i], xy[i + 1], 0));
        }
        // The finger lifts at the last point, so the final segment ends there.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The edited image as the editor's save hands it on. */
    static Bitmap saved(EraserActivity editor) {
        editor.findViewById(R.id.save_image_btn).performClick();
        // Save leaves its result in EraserActivity.bitmap, the static field that FeatherActivity
        // reads.
        return EraserActivity.bitmap;
    }
}
