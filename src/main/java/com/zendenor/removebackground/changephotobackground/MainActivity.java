package com.zendenor.removebackground.changephotobackground;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * Launcher screen: one button opens the gallery, and the picked photo is handed to the editor as
 * the Intent's data.
 */
public class MainActivity extends Activity {

    private static final int PICK_IMAGE = 1;

    /**
     * Whether ads may be personalized; when false, EraserActivity asks for non-personalized ads.
     */
    public static boolean mPersonalizedAds = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btn_pick).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves this screen as it is.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            // The picked content Uri is passed on unchanged as the editor's Intent data.
            startActivity(new Intent(this, EraserActivity.class).setData(data.getData()));
        }
    }

    /**
     * The network extras that ask the ad network for non-personalized ads.
     */
    static Bundle getNonPersonalizedAdsBundle() {
        Bundle extras = new Bundle();
        // The ad network reads "npa" set to "1" as a request for non-personalized ads.
        extras.putString("npa", "1");
        return extras;
    }
}
