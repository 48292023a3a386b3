package com.zendenor.removebackground.changephotobackground;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding, scaling, tiling and masking helpers shared by the editor screens.
 */
public class ImageUtils {

    /**
     * Decodes the image behind the Uri, subsampled by a power of two while it stays at least
     * maxSize on its longer side, then scaled so that its longer side is exactly maxSize. An
     * unreadable Uri throws.
     */
    public static Bitmap getResampleImageBitmap(Context context, Uri uri, Activity activity, int maxSize)
            throws IOException {
        BitmapFactory.Options bounds = getBitmapDims(uri, activity);
        // When the Uri cannot be read, both sizes are -1, the loop below does not run, and opening
        // the stream throws.
        int longer = Math.max(bounds.outWidth, bounds.outHeight);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Example: a 4000 px side with maxSize 350 gives sample size 8 (4000/16 = 250 < 350),
        // which decodes to 500 px before scaling.
        while (longer / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap sampled;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            sampled = BitmapFactory.decodeStream(in, null, options);
        }
        // Smaller images are scaled up as well. A 160x80 photo with maxSize 320 becomes 320x160.
        return resizeBitmap(sampled, maxSize, maxSize);
    }

    /**
     * Scales the bitmap to fit inside w x h, keeping its aspect ratio.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int w, int h) {
        // The smaller ratio wins. Fitting 400x100 into 200x200 uses 0.5, giving 200x50.
        float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        // Each side is at least 1 px, since createScaledBitmap rejects a zero size.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Reads only the size of the image behind the Uri; outWidth and outHeight stay -1 when it
     * cannot be read.
     */
    public static BitmapFactory.Options getBitmapDims(Uri uri, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This reads only the header, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return options;
    }

    /**
     * A w x h bitmap filled with the drawable repeated in both directions.
     */
    public static Bitmap getTiledBitmap(Context context, int drawableId, int w, int h) {
        Bitmap tile = BitmapFactory.decodeResource(context.getResources(), drawableId);
        Bitmap tiled = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // REPEAT starts whole tiles at (0,0) and cuts the last row and column at w and h.
        paint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        new Canvas(tiled).drawRect(0, 0, w, h, paint);
        return tiled;
    }

    /**
     * The image's pixels kept where the mask (of the same size) is opaque and cleared where it is
     * transparent.
     */
    public static Bitmap bitmapmasking(Bitmap image, Bitmap mask) {
        Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(image, 0, 0, null);
        Paint paint = new Paint();
        // DST_IN multiplies each image pixel by the mask's alpha, so a half-transparent mask
        // leaves a half-transparent pixel.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(mask, 0, 0, paint);
        return result;
    }

    public static int dpToPx(Context context, int dp) {
        // 16 dp at density 2.0 is 32 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
