/*
 * Displays the image file named by the "path" extra and can hand it to other apps through a send
 * chooser. For sharing, the file is turned into a content URI with FileProvider, and the receiving
 * app gets a read grant for it. When the "showTbg" extra is set, a tile bitmap the size of the
 * screen fills the background view.
 */
package com.zendenor.removebackground.changephotobackground;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows the file that was just saved (its path in the "path" extra), over the transparency tiles
 * when "showTbg" is set, and shares it through GenericFileProvider.
 */
public class ShareActivity extends Activity implements OnClickListener {

    /**
     * Read once in onCreate and used both to display and to share the same file.
     */
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        path = getIntent().getStringExtra("path");
        ((ImageView) findViewById(R.id.main_img)).setImageBitmap(BitmapFactory.decodeFile(path));
        if (getIntent().getBooleanExtra("showTbg", false)) {
            // The tiles cover the full screen in pixels, whatever size the image view has.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            ((ImageView) findViewById(R.id.tbg_img)).setImageBitmap(ImageUtils.getTiledBitmap(
                    this, R.drawable.bg_transparent, metrics.widthPixels, metrics.heightPixels));
        }
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_share:
                // The authority is the application id plus ".provider"; getUriForFile throws
                // IllegalArgumentException if no provider with that authority covers this file.
                Uri uri = FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".provider", new File(path));
                Intent share = new Intent(Intent.ACTION_SEND);
                // The resolver takes the MIME type from the provider for this URI.
                share.setType(getContentResolver().getType(uri));
                share.putExtra(Intent.EXTRA_STREAM, uri);
                // Without this grant, the receiving app could not open the content URI.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(share, getString(R.string.share)));
                break;
        }
    }
}
