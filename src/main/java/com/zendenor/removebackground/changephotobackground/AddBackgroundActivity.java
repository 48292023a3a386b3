/*
 * Shows the cut-out kept in FeatherActivity's static bitmap as a view the user can drag, pinch and
 * rotate over a background photo picked from the gallery. The chosen photo is resampled to the
 * container's longer side before it is shown. Saving renders the container with its current child
 * transforms into a bitmap, writes it as a JPEG, and hands the path to ShareActivity. The
 * container must be laid out before a pick result or a save arrives, because both read its width
 * and height.
 */
package com.zendenor.removebackground.changephotobackground;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Puts the current cut-out (FeatherActivity.bitmap) over a photo picked from the gallery, and saves
 * what the screen shows as a JPEG beside FeatherActivity's saves.
 */
public class AddBackgroundActivity extends Activity implements OnClickListener {

    /**
     * Request code that onActivityResult checks to recognise the gallery pick.
     */
    private static final int PICK_BACKGROUND = 1;
    /**
     * Holds both the background and the cut-out; its size sets the background's resample size and
     * the saved image's size.
     */
    private RelativeLayout main_rel;
    private ImageView tbg_img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_background);

        main_rel = (RelativeLayout) findViewById(R.id.main_rel);
        tbg_img = (ImageView) findViewById(R.id.tbg_img);
        ImageView main_img = (ImageView) findViewById(R.id.main_img);
        // Reads the static bitmap once at creation, so a later change to it does not show here.
        main_img.setImageBitmap(FeatherActivity.bitmap);
        // The listener changes this view's translation, scale and rotation properties, so the
        // parent's draw in saveImage reproduces the on-screen placement.
        main_img.setOnTouchListener(new MultiTouchListener().enableRotation(true));

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_bg).setOnClickListener(this);
        findViewById(R.id.save_image_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_bg:
                startActivityForResult(new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_BACKGROUND);
                break;
            case R.id.save_image_btn:
                saveImage();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or one without data leaves the current background in place.
        if (requestCode == PICK_BACKGROUND && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            try {
                // The target is the container's longer side, so a 1080x1500 container gives a
                // photo whose longer side is 1500 px.
                tbg_img.setImageBitmap(ImageUtils.getResampleImageBitmap(this, uri, this,
                        Math.max(main_rel.getWidth(), main_rel.getHeight())));
            } catch (Exception e) {
                // Any decode failure keeps the old background and only shows the import error.
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.import_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void saveImage() {
        // Bitmap.createBitmap throws if the container still has a zero width or height.
        Bitmap out = Bitmap.createBitmap(main_rel.getWidth(), main_rel.getHeight(), Bitmap.Config.ARGB_8888);
        main_rel.draw(new Canvas(out));
        File mFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "/Ultimate Background Eraser");
        String filename = mFolder.getPath() + File.separator + "Photo_" + System.currentTimeMillis() + ".jpg";
        try {
            // The mkdirs result is ignored; a folder that cannot be made surfaces as an exception
            // from the FileOutputStream.
            mFolder.mkdirs();
            FileOutputStream fos = new FileOutputStream(filename);
            out.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.resolution_error_title), Toast.LENGTH_SHORT).show();
            return;
        }
        // The pixels are already written, so the bitmap's memory is released before the next
        // screen opens.
        out.recycle();
        Toast.makeText(this, getString(R.string.saved) + " " + filename, Toast.LENGTH_SHORT).show();
        Intent in1 = new Intent(this, ShareActivity.class);
        in1.putExtra("path", filename);
        // showTbg is false, so ShareActivity shows the saved JPEG without the transparency tiles.
        in1.putExtra("showTbg", false);
        startActivity(in1);
    }
}
