/*
 * Shows the cut-out made in EraserActivity over a tiled backdrop, lets the user move and rotate it
 * and feather its edge, then saves it as PNG or JPEG. onCreate loads a resampled copy of the
 * source photo into orgBit and points the static bitmap at EraserActivity.bitmap. The seek bar
 * swaps bitmap for a feathered copy that paints orgBit's pixels through a blurred, inset alpha
 * mask. Saving runs from the format dialog, through the size dialog for PNG, to saveBitmap, whose
 * worker thread writes the file and sets saveSucceeded for the dismiss listener, which then opens
 * ShareActivity or an error dialog.
 */
package com.zendenor.removebackground.changephotobackground;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

public class FeatherActivity extends Activity implements OnClickListener {

    /**
     * Its progress is the feather radius in pixels, read on release and again after every save to
     * rebuild bitmap.
     */
    private SeekBar seekBar;
    ImageView previewImage;
    private ImageView main_img, tbg_img;

    /**
     * Either EraserActivity.bitmap itself or a feathered copy of it; the save methods swap in a
     * full-size masked image and put the preview image back in their finally blocks.
     */
    public static Bitmap bitmap;
    /**
     * Set to the screen width in onCreate and to the requested longer side in saveBitmap.
     */
    public static int dimension;
    /**
     * Picks the file format in saveBitmap and is passed to ShareActivity as the showTbg extra.
     */
    private boolean inPNG = true;
    /**
     * Source photo pixels; processingBitmap_Blur rescales it to the cut-out's size before painting
     * it through the mask.
     */
    private Bitmap orgBit;
    private Bitmap logo = null;
    /**
     * All three are set true whenever the format dialog opens; a size button clears its own flag
     * when tapped, and a false normal flag turns on the shrinking retry in the save methods.
     */
    private boolean maxResolEnabled, highResolEnabled, normalResolEnabled;
    /**
     * Written on the save thread and read on the UI thread when the progress dialog is dismissed.
     */
    private boolean saveSucceeded = false;
    SharedPreferences remove_ad_pref;
    LinearLayout logo_ll;
    private RelativeLayout main_rel;
    Typeface ttf;
    /**
     * Full path of the last file written; the share screen gets it as the path extra.
     */
    private String filename;
    private int width;
    private int height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_feather);

        // Read only for the "isAdsDisabled" key, which decides whether a JPEG gets the logo.
        remove_ad_pref = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        // This typeface is applied to the header, the smoothing label and every dialog button.
        ttf = Typeface.createFromAsset(getAssets(),
                "cinzel-decorative-bold.ttf");

        tbg_img = (ImageView) findViewById(R.id.tbg_img);
        main_img = (ImageView) findViewById(R.id.main_img);
        main_rel = (RelativeLayout) findViewById(R.id.main_rel);
        logo_ll = (LinearLayout) findViewById(R.id.logo_ll);

        // Any exception here, including one from a null EraserActivity.bitmap, is only printed,
        // leaving orgBit and bitmap as they were.
        try {
            // The cut-out's width is passed as the size argument, so the photo copy is loaded at
            // about preview size rather than full resolution.
            orgBit = ImageUtils.getResampleImageBitmap(this,
                    EraserActivity.selectedImageUri, this,
                    EraserActivity.bitmap.getWidth());
            bitmap = EraserActivity.bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenHeight = metrics.heightPixels;
        width = metrics.widthPixels;
        // The backdrop spans the full screen width and the screen height less 105 dp.
        this.height = screenHeight - ImageUtils.dpToPx(this, 105);
        dimension = this.width;

        // curBgType 2 to 6 picks tbg1 to tbg5; 1 or any other value keeps bg_transparent.
        int drawableId = R.drawable.bg_transparent;

        if (EraserActivity.curBgType != 1) {
            if (EraserActivity.curBgType == 2)

                drawableId = R.drawable.tbg1;

            else if (EraserActivity.curBgType == 3)

                drawableId = R.drawable.tbg2;

            else if (EraserActivity.curBgType == 4)

                drawableId = R.drawable.tbg3;

            else if (EraserActivity.curBgType == 5)

                drawableId = R.drawable.tbg4;

            else if (EraserActivity.curBgType == 6)

                drawableId = R.drawable.tbg5;

        }

        // drawableId is reassigned above, so the Runnable needs this final copy.
        final int finalDrawableId = drawableId;

        // Runs later on the UI thread from the view's message queue, after onCreate has returned.
        main_rel.post(new Runnable() {
            @Override
            public void run() {
                tbg_img.setImageBitmap(ImageUtils.getTiledBitmap(
                        FeatherActivity.this, finalDrawableId, width, height));
                main_img.setImageBitmap(bitmap);
            }
        });

        main_img.setOnTouchListener(new MultiTouchListener().enableRotation(true));
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Progress 0 means no feathering, so bitmap stays EraserActivity.bitmap until the thumb is
        // moved.
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new BlurSeekBarListener());

        ((TextView) findViewById(R.id.headertext)).setTypeface(ttf);
        ((TextView) findViewById(R.id.txt_smooth)).setTypeface(ttf);

    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view are ignored.
        switch (v.getId()) {

            case R.id.btn_back:

                finish();
                break;

            case R.id.save_image_btn:
                showSaveOptDialog();

                break;

        }

    }

    private void showSaveOptDialog() {

        // Resetting here makes every size selectable again each time the user starts a new save.
        maxResolEnabled = true;
        highResolEnabled = true;
        normalResolEnabled = true;
        final Dialog saveOptDialog = new Dialog(this);
        saveOptDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        saveOptDialog.setContentView(R.layout.layout_save);

        TextView addbg_btn = (TextView) saveOptDialog
                .findViewById(R.id.btn_add_bg);
        addbg_btn.setTypeface(ttf);
        addbg_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                saveOptDialog.dismiss();
                startActivity(new Intent(FeatherActivity.this, AddBackgroundActivity.class));

            }
        });
        TextView savePngBtn = (TextView) saveOptDialog
                .findViewById(R.id.btn_save_png);
        savePngBtn.setTypeface(ttf);
        savePngBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                saveOptDialog.dismiss();
                showResolutionOptDialog();
                // The size dialog only reads inPNG once a size is tapped, so setting it after the
                // dialog opens still takes effect.
                inPNG = true;

            }
        });

        // Only the source photo's pixel size is read here; outWidth and outHeight carry it.
        BitmapFactory.Options bmpOpt = ImageUtils.getBitmapDims(EraserActivity.selectedImageUri, this);

        final int maxWidth = bmpOpt.outWidth;
        final int maxHeight = bmpOpt.outHeight;

        TextView saveJpgBtn = (TextView) saveOptDialog
                .findViewById(R.id.btn_save_jpg);
        saveJpgBtn.setTypeface(ttf);
        saveJpgBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                saveOptDialog.dismiss();
                inPNG = false;
                // JPEG always saves at the photo's longer side, e.g. 3000 for a 3000 x 2000 photo.
                saveBitmap(maxWidth > maxHeight ? maxWidth : maxHeight);

            }
        });

        saveOptDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        saveOptDialog.show();
    }

    /**
     * Relabels the three buttons of layout_save as three sizes of the source photo; for 4000 x
     * 3000 they read 4000 x 3000, 2400 x 1800 and, unlabelled, 1600 x 1200, and pass 4000, 2400 or
     * 1600. The casts truncate, e.g. 0.6 x 1001 gives 600.
     */
    private void showResolutionOptDialog() {
        BitmapFactory.Options bmpOpt = ImageUtils.getBitmapDims(EraserActivity.selectedImageUri, this);

        final int maxWidth = bmpOpt.outWidth;
        final int maxHeight = bmpOpt.outHeight;

        final int highWidth = (int) (0.6f * bmpOpt.outWidth);
        final int highHeight = (int) (0.6f * bmpOpt.outHeight);

        final int normalWidth = (int) (0.4f * bmpOpt.outWidth);
        final int normalHeight = (int) (0.4f * bmpOpt.outHeight);

        final Dialog saveOptDialog = new Dialog(this);
        saveOptDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        saveOptDialog.setContentView(R.layout.layout_save);

        TextView maxRBtn = (TextView) saveOptDialog
                .findViewById(R.id.btn_add_bg);
        maxRBtn.setText(getResources().getString(R.string.max_resol) + "\n" + maxWidth + " x " + maxHeight);
        maxRBtn.setTypeface(ttf);
        // A button gets a click listener only while its flag is true; otherwise tapping it does
        // nothing.
        if (maxResolEnabled) {

            maxRBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    saveOptDialog.dismiss();
                    saveBitmap(maxWidth > maxHeight ? maxWidth : maxHeight);
                    // This flag is cleared only after saveBitmap has started, so it matters when
                    // the error dialog reopens this dialog; showSaveOptDialog sets it true again.
                    maxResolEnabled = false;

                }
            });

            maxRBtn.setBackgroundResource(0);
            maxRBtn.setBackgroundColor(Color.GRAY);
            maxRBtn.setTextColor(Color.parseColor("#FF282828"));

        } else {
            maxRBtn.setBackgroundResource(0);
            maxRBtn.setBackgroundColor(Color.GRAY);
            maxRBtn.setTextColor(Color.parseColor("#FF282828"));
        }
        TextView highRBtn = (TextView) saveOptDialog
                .findViewById(R.id.btn_save_png);
        highRBtn.setText(getResources().getString(R.string.high_resol) + "\n" + highWidth + " x " + highHeight);
        highRBtn.setTypeface(ttf);
        if (highResolEnabled) {

            highRBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    saveOptDialog.dismiss();

                    saveBitmap(highWidth > highHeight ? highWidth : highHeight);
                    highResolEnabled = false;

                }
            });
            maxRBtn.setBackgroundResource(0);
            maxRBtn.setBackgroundColor(Color.GRAY);
            maxRBtn.setTextColor(Color.parseColor("#FF282828"));
        } else {
            highRBtn.setBackgroundResource(0);
            highRBtn.setBackgroundColor(Color.GRAY);
            highRBtn.setTextColor(Color.parseColor("#FF282828"));
        }

        TextView normalRBtn = (TextView) saveOptDialog
                .findViewById(R.id.btn_save_jpg);
        normalRBtn.setText(getResources().getString(R.string.normal_resol));
        normalRBtn.setTypeface(ttf);
        if (normalResolEnabled) {

            normalRBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    saveOptDialog.dismiss();
                    // Cleared before saveBitmap, so for this size the save methods' shrinking
                    // retry is already on.
                    normalResolEnabled = false;
                    saveBitmap(normalWidth > normalHeight ? normalWidth : normalHeight);

                }
            });
            maxRBtn.setBackgroundResource(0);
            maxRBtn.setBackgroundColor(Color.GRAY);
            maxRBtn.setTextColor(Color.parseColor("#FF282828"));
        } else {
            normalRBtn.setBackgroundResource(0);
            normalRBtn.setBackgroundColor(Color.GRAY);
            normalRBtn.setTextColor(Color.parseColor("#FF282828"));
        }

        saveOptDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        saveOptDialog.show();

    }

    /**
     * Records the chosen size in dimension, then saves on a worker thread behind a modal progress
     * dialog. Success is reported through saveSucceeded, which the dismiss listener reads.
     */
    private void saveBitmap(final int dimen) {

        dimension = dimen;

        // Cleared so a success left from an earlier save cannot open the share screen for this
        // one.
        saveSucceeded = false;

        final ProgressDialog ringProgressDialog = ProgressDialog.show(this, "",
                getString(R.string.save_image_), true);
        // Not cancelable, so the user cannot dismiss it while the worker still writes.
        ringProgressDialog.setCancelable(false);

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // A subfolder of the public DCIM directory; mkdirs also creates missing
                    // parents, and failure ends the save.
                    File mFolder = new File(
                            Environment
                                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                            "/Ultimate Background Eraser");
                    if (!mFolder.exists()) {
                        if (!mFolder.mkdirs()) {
                            Log.d("", "Can't create directory to save image.");
                            // This runs on the worker thread, so the Toast is shown on the UI
                            // thread, and the progress dialog is closed as after a failed save.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(),
                                            "Can't create directory to save image.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                            ringProgressDialog.dismiss();
                            return;
                        }
                    }

                    // The millisecond timestamp keeps saves made at different times from
                    // overwriting each other.
                    String fileName = "Photo_" + System.currentTimeMillis();

                    if (inPNG) {
                        fileName = fileName + ".png";
                    } else {
                        fileName = fileName + ".jpg";
                    }

                    // Set before writing, since the dismiss listener builds its toast and share
                    // intent from it.
                    filename = mFolder.getPath() + File.separator + fileName;

                    File dest = new File(filename);

                    if (inPNG) {
                        // The save runs on this thread, retries included, and only returns once
                        // saveSucceeded is final.
                        savePNGImage(dest, dimen);

                        ringProgressDialog.dismiss();

                    } else {
                        saveJPGImage(dest, dimen);
                        ringProgressDialog.dismiss();
                    }

                    Thread.sleep(1000);
                    ringProgressDialog.dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();

        // On success opens ShareActivity; otherwise shows an error dialog that cannot be
        // cancelled, whose OK reopens the size dialog, where sizes already tapped have no
        // listener.
        ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (saveSucceeded) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.saved) + " "
                                    + filename, Toast.LENGTH_SHORT).show();
                    Intent shareIntent = new Intent(FeatherActivity.this,
                            ShareActivity.class);
                    shareIntent.putExtra("path", filename);
                    shareIntent.putExtra("showTbg", inPNG);
                    startActivity(shareIntent);

                } else {
                    int dialogTheme;
                    // The device default dialog theme needs API 14; older devices get
                    // Theme_Dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        dialogTheme = android.R.style.Theme_DeviceDefault_Dialog;

                    } else {
                        dialogTheme = android.R.style.Theme_Dialog;
                    }
                    final AlertDialog errorDialog = new AlertDialog.Builder(
                            FeatherActivity.this, dialogTheme)
                            .setTitle(
                                    getResources().getString(
                                            R.string.resolution_error_title))
                            .setMessage(
                                    getResources().getString(
                                            R.string.rsolution_error_msg))
                            .setCancelable(false)
                            .setPositiveButton(
                                    getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface paramDialogInterface,
                                                int paramInt) {
                                            showResolutionOptDialog();
                                        }
                                    }).create();
                    errorDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
                    errorDialog.show();

                }

            }
        });

    }

    /**
     * Loads the source photo at dimen, stretches the current bitmap to the same size, merges both
     * with bitmapmasking and writes the result as PNG, which is lossless, so the quality value of
     * 100 has no effect.
     */
    private void savePNGImage(File dest, int dimen) {
        Log.i("texting", "In savePNGImage " + dimen);
        Bitmap image = null;
        try {
            image = ImageUtils.getResampleImageBitmap(this, EraserActivity.selectedImageUri, this, dimen);

            // bitmapmasking receives two bitmaps of the same size.
            bitmap = Bitmap.createScaledBitmap(bitmap, image.getWidth(),
                    image.getHeight(), true);
            bitmap = ImageUtils.bitmapmasking(image, bitmap);
            image.recycle();

            if (!dest.exists())
                dest.createNewFile();
            FileOutputStream fos = new FileOutputStream(dest);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }

            saveSucceeded = true;

            // Asks the media scanner to index the new file so gallery apps list it.
            sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)));

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Log.i("texting", "In OutOfMemoryError " + e.getMessage());
        } catch (Throwable e) {
            // any other failure falls through to the retry below
        } finally {
            try {
                Log.i("texting", "In Finally");
                if (image != null)
                    image.recycle();

                // bitmap now holds the full-size masked image, so it is rebuilt from
                // EraserActivity.bitmap at the current feather setting for the next try or save.
                if (seekBar.getProgress() == 0) {
                    bitmap = EraserActivity.bitmap;
                } else {
                    bitmap = processingBitmap_Blur(EraserActivity.bitmap,
                            seekBar.getProgress());
                }

                // Retries only after the normal-size option has been used, and only if nothing was
                // written. Each try shrinks dimen by 10%, e.g. 1600, 1440, 1296 and so on, down to
                // 1 pixel.
                if (!normalResolEnabled) {
                    if (!saveSucceeded && dimen > 1) {
                        savePNGImage(dest, (int) (dimen * 0.9f));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Follows the same steps as savePNGImage, then lays the result over white, adds the logo at
     * the bottom right unless ads are disabled, and writes a JPEG at quality 100.
     */
    private void saveJPGImage(File dest, int dimen) {
        Log.i("texting", "In saveJPGImage " + dimen);
        Bitmap image = null;
        try {
            image = ImageUtils.getResampleImageBitmap(this, EraserActivity.selectedImageUri, this, dimen);

            float scaleBW, preBW = image.getWidth();
            float scaleBH, preBH = image.getHeight();
            // Loaded on each save, since a finished save recycles it.
            logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
            float scaleLW, preLW = logo.getWidth();
            float scaleLH, preLH = logo.getHeight();

            // Width-to-height and height-to-width ratios of the logo, used to keep its shape when
            // it is shrunk.
            float preWscale = preLW / preLH;
            float preHscale = preLH / preLW;

            bitmap = Bitmap.createScaledBitmap(bitmap, image.getWidth(),
                    image.getHeight(), true);
            bitmap = ImageUtils.bitmapmasking(image, bitmap);
            image.recycle();

            // A logo wider than the image is scaled to the image width, e.g. an 800 x 200 logo on
            // a 600-wide image becomes 600 x 150; otherwise one taller than the image is scaled to
            // its height; a logo that fits stays as it is.
            if (preLW > preBW) {
                scaleBW = preBW;
                scaleBH = preHscale * preBW;

                logo = Bitmap.createScaledBitmap(logo, (int) scaleBW,
                        (int) scaleBH, false);
            } else if (preLH > preBH) {
                scaleBW = preWscale * preBH;
                scaleBH = preBH;

                logo = Bitmap.createScaledBitmap(logo, (int) scaleBW,
                        (int) scaleBH, false);
            }

            Bitmap out = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(out);

            // JPEG stores no alpha, so the white fill is what shows where the cut-out is
            // transparent.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
            if (!remove_ad_pref.getBoolean("isAdsDisabled", false))
                canvas.drawBitmap(logo, preBW - logo.getWidth(), preBH
                        - logo.getHeight(), null);

            if (!dest.exists())
                dest.createNewFile();

            FileOutputStream fos = new FileOutputStream(dest);
            try {
                out.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            // logo is recycled after each save, which is why it is decoded again at the start of
            // every JPEG save.
            out.recycle();
            logo.recycle();

            saveSucceeded = true;

            sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)));

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Log.i("texting", "In OutOfMemoryError " + e.getMessage());
        } catch (Throwable e) {
            // any other failure falls through to the retry below
        } finally {
            try {
                Log.i("texting", "In Finally");
                if (image != null)
                    image.recycle();

                if (seekBar.getProgress() == 0) {
                    bitmap = EraserActivity.bitmap;
                } else {
                    bitmap = processingBitmap_Blur(EraserActivity.bitmap,
                            seekBar.getProgress());
                }

                // Same retry rule as savePNGImage, shrinking dimen by a tenth each time.
                if (!normalResolEnabled) {
                    if (!saveSucceeded && dimen > 1)
                        saveJPGImage(dest, (int) (dimen * 0.9f));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only releasing the thumb does work, so the costly feathering runs once per drag, not on
     * every progress step.
     */
    class BlurSeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // Progress 0 puts back the unfeathered cut-out; any other value feathers it with that
            // many pixels of radius.
            if (seekBar.getProgress() == 0) {
                previewImage = main_img;
                bitmap = EraserActivity.bitmap;
                previewImage.setImageBitmap(bitmap);
            } else {
                previewImage = main_img;
                bitmap = processingBitmap_Blur(
                        EraserActivity.bitmap, seekBar.getProgress());
                previewImage.setImageBitmap(bitmap);
            }
        }

    }

    /**
     * Builds a feathered cut-out: the blurred, inset alpha mask is drawn first, then orgBit with
     * SRC_IN, so photo pixels appear only where the mask has coverage and take its alpha. The
     * result has the input's size and config.
     */
    Bitmap processingBitmap_Blur(Bitmap bmpOriginal, int radius) {
        Bitmap dest = Bitmap.createBitmap(bmpOriginal.getWidth(),
                bmpOriginal.getHeight(), bmpOriginal.getConfig());
        // orgBit is replaced by a copy scaled, without filtering, to the input size so it lines up
        // with the mask at 0,0.
        orgBit = Bitmap.createScaledBitmap(orgBit, bmpOriginal.getWidth(),
                bmpOriginal.getHeight(), false);
        Bitmap blurredAlpha = getBlurAlpha(bmpOriginal, radius);
        Canvas canvas = new Canvas();
        canvas.setBitmap(dest);
        Paint p = new Paint();
        p.setAntiAlias(true);
        canvas.drawBitmap(blurredAlpha, 0, 0, p);
        // SRC_IN keeps the destination's alpha and takes the source's colour, giving source colour
        // times mask alpha.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(orgBit, 0, 0, p);
        // The mask is only needed for the draw, so it is recycled and only dest is returned.
        blurredAlpha.recycle();
        return dest;
    }

    /**
     * extractAlpha gives just the cut-out's coverage; drawing it through a NORMAL BlurMaskFilter
     * of the given radius softens the edge both inward and outward.
     */
    public Bitmap getBlurAlpha(Bitmap sentBitmap, int radius) {
        Bitmap bitmap = Bitmap.createBitmap(sentBitmap.getWidth(),
                sentBitmap.getHeight(), sentBitmap.getConfig());
        Bitmap alpha = sentBitmap.extractAlpha();
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        canvas.drawBitmap(alpha, 0, 0, mPaint);

        // The blur spreads past the original outline, so the mask is then pulled inward by radius
        // on every side.
        return getresizedAlpha(bitmap, radius);
    }

    /**
     * Scales the mask down by 2 x radius in each dimension and draws it offset by radius, e.g. 500
     * x 400 at radius 20 becomes 460 x 360 at 20,20, leaving a 20-pixel empty border. Both sides
     * must exceed 2 x radius, or createScaledBitmap throws an IllegalArgumentException.
     */
    public Bitmap getresizedAlpha(Bitmap alphaimg, int radius) {
        Bitmap bitmap = Bitmap.createBitmap(alphaimg.getWidth(),
                alphaimg.getHeight(), alphaimg.getConfig());

        Bitmap scaledAlpha = Bitmap.createScaledBitmap(alphaimg,
                alphaimg.getWidth() - radius * 2, alphaimg.getHeight()
                        - radius * 2, true);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        canvas.drawBitmap(scaledAlpha, radius, radius, null);

        return bitmap;
    }

    @Override
    protected void onDestroy() {

        // orgBit and logo belong to this activity and are freed here.
        if (orgBit != null) {
            orgBit.recycle();
            orgBit = null;
        }
        if (logo != null) {
            logo.recycle();
            logo = null;
        }
        // Recycles the shared static bitmap too, unless it is EraserActivity.bitmap itself, which
        // the editor still shows.
        if (bitmap != null) {

            if (bitmap != EraserActivity.bitmap)
                bitmap.recycle();
            bitmap = null;

        }

        super.onDestroy();
    }

}
