/*
 * Runs the background-removal editor. One second after it starts, it checks storage permissions,
 * then resamples the image from the launching intent's data URI on a worker thread. Once the
 * progress dialog is dismissed, it places a DrawingView above a green-tinted copy inside main_rel.
 * Tool buttons go through onClick, which sets the DrawingView's mode and touch handling and calls
 * setSelected to show the matching slider panel and header. Saving passes the final bitmap to
 * FeatherActivity through the static bitmap field, after an interstitial ad if one has loaded.
 * Until the import finishes, drawingView is null and onClick rejects every button except back.
 */
package com.zendenor.removebackground.changephotobackground;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendenor.removebackground.changephotobackground.DrawingView.ActionListener;
import com.zendenor.removebackground.changephotobackground.DrawingView.UndoRedoListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class EraserActivity extends Activity implements OnClickListener{
	/**
	 * Toolbar buttons, all bound to this activity's onClick in initUI. Undo and redo start
	 * disabled and are re-enabled through the DrawingView's undo/redo listener.
	 */
	private ImageButton undo_btn,redo_btn,back_btn,save_btn,btn_up,btn_bg;
	private ImageButton auto_btn,erase_btn,restore_btn,lasso_btn,zoom_btn;
	
	private RelativeLayout auto_btn_rel,lasso_btn_rel,zoom_btn_rel,erase_btn_rel,restore_btn_rel;
	
	private TextView txt_undo,txt_redo,headertext,txt_desc;
	/**
	 * Static hand-off slot, filled by showFeather with the DrawingView's final bitmap just before
	 * FeatherActivity starts, and recycled in onDestroy.
	 */
	public static Bitmap bitmap;
	/**
	 * Written by the import worker thread and read by the progress dialog's dismiss listener to
	 * choose between showing an error and building the editor.
	 */
	private boolean importFailed=false;
	private RelativeLayout main_rel,offset_seekbar_lay,rel_seek_container;
	private LinearLayout rel_instr;
	private RelativeLayout rel_arrow_up,rel_auto,rel_color,rel_bw;
	private RelativeLayout inside_cut_lay,outside_cut_lay,rel_instr1,rel_instr2;
	private RelativeLayout rel_up_btns,rel_down_btns,rel_desc,rel_lasso;
	private RelativeLayout rel_zoom,rel_down;
	private LinearLayout lay_threshold_seek,lay_offset_seek,lay_lasso_cut;
	/**
	 * Request code shared by both permission requests. onRequestPermissionsResult reacts to this
	 * code alone.
	 */
	private static final int PICK_FROM_GALLERY = 12547; 
SharedPreferences sharedpreferences;
private SeekBar offset_seekbar,offset_seekbar1,offset_seekbar2,radius_seekbar,threshold_seekbar;
private ImageView greenLayerView;
private ImageView tbg_img;
private Animation animSlideDown,animSlideUp,scale_anim;
public static Uri selectedImageUri;
	private DrawingView drawingView;
	private Bitmap sourceBitmap = null;
	/**
	 * Both arrays hold the five tool layouts in the order auto, erase, restore, lasso, zoom.
	 * btnArr uses the primary ids and btnArr1 uses the ids with a 1 suffix.
	 */
	private View btnArr[]=new View[5];
	private View btnArr1[]=new View[5];
	
	private final static String MyPREFERENCES="MyPrefs";
	/**
	 * Background cycle position, from 1 to 6. onCreate resets it to 1 and changeBG advances it one
	 * step per tap, wrapping from 6 back to 1.
	 */
	public static int curBgType=1;
	private InterstitialAd mInterstitialAd;
	Typeface ttf;
	/**
	 * Width is the full screen width. Height is the screen height minus 120 dp. Both bound the
	 * tiled backgrounds and the imported bitmap.
	 */
	private int width,height;

	
@Override
public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
	// Only the first grant result, the read permission, decides. On a grant this repeats the load
	// path of the permission check in onCreate. On a denial it only logs, so drawingView stays
	// null and every tool tap shows the import warning.
	if(requestCode==PICK_FROM_GALLERY){
		if ((grantResults.length > 0)
				&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				tbg_img.setImageBitmap(ImageUtils.getTiledBitmap(EraserActivity.this,R.drawable.bg_transparent,width,height));
		
				importImageFromUri(getIntent().getData());
		}else{
			Log.e("AAA", "EEE");
		}
	}
}
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The no-title feature must be requested before setContentView below, or the framework rejects
	// it.
	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	setContentView(R.layout.activity_eraser);
	setAdMob();
	animSlideUp=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
	animSlideDown=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);

	scale_anim=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_anim);
	ttf=Typeface.createFromAsset(getAssets(), "cinzel-decorative-bold.ttf");
	// initUI must run before the typeface calls, because headertext and the other views are looked
	// up there.
	initUI();
	
	headertext.setTypeface(ttf);	
	
	((TextView) findViewById(R.id.txt_offset)).setTypeface(ttf);
	((TextView) findViewById(R.id.txt_offset1)).setTypeface(ttf);
	((TextView) findViewById(R.id.txt_offset2)).setTypeface(ttf);
	((TextView) findViewById(R.id.txt_radius)).setTypeface(ttf);
	((TextView) findViewById(R.id.txt_threshold)).setTypeface(ttf);
	((TextView) findViewById(R.id.txt_inside)).setTypeface(ttf);
	((TextView) findViewById(R.id.txt_outside)).setTypeface(ttf);

	((TextView) findViewById(R.id.txt_erase)).setTypeface(ttf);
	((TextView) findViewById(R.id.txt_auto)).setTypeface(ttf);
	((TextView) findViewById(R.id.txt_lasso)).setTypeface(ttf);
	((TextView) findViewById(R.id.txt_restore)).setTypeface(ttf);
	((TextView) findViewById(R.id.txt_zoom)).setTypeface(ttf);
	
	((TextView) findViewById(R.id.txt_erase1)).setTypeface(ttf);
	((TextView) findViewById(R.id.txt_auto1)).setTypeface(ttf);
	((TextView) findViewById(R.id.txt_lasso1)).setTypeface(ttf);
	((TextView) findViewById(R.id.txt_restore1)).setTypeface(ttf);
	((TextView) findViewById(R.id.txt_zoom1)).setTypeface(ttf);
	
	sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
	DisplayMetrics metrics =new DisplayMetrics();
	this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	
	this.height= metrics.heightPixels;
	this.width= metrics.widthPixels;
	// For example, on a 1080x1920 screen at density 3, 120 dp is 360 px, giving a working area of
	// 1080x1560.
	height=height-ImageUtils.dpToPx(this, 120);  

	// Static state outlives the activity, so each new editor starts again from the transparent
	// checkerboard.
	EraserActivity.curBgType=1;
	// Runs one second after onCreate, posted to main_rel. If either storage permission is missing,
	// both are requested and loading waits for onRequestPermissionsResult. Otherwise the
	// checkerboard and the image load right away.
	class PermissionCheckRunnable implements Runnable {
		public void run() {
			try{
				if (ActivityCompat.checkSelfPermission(
						EraserActivity.this,
						android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					Log.e("XXX", "XXX1");
					ActivityCompat.requestPermissions(
							EraserActivity.this,
							new String[] {
									android.Manifest.permission.READ_EXTERNAL_STORAGE,
									android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
							PICK_FROM_GALLERY);
				} else if (ActivityCompat.checkSelfPermission(
						EraserActivity.this,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					Log.e("XXX", "XXX2");
					ActivityCompat.requestPermissions(
							EraserActivity.this,
							new String[] {
									android.Manifest.permission.READ_EXTERNAL_STORAGE,
									android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
							PICK_FROM_GALLERY);
				} else {
					Log.e("AAA", "EEE2");
					tbg_img.setImageBitmap(ImageUtils.getTiledBitmap(EraserActivity.this,R.drawable.bg_transparent,width,height));
					importImageFromUri(getIntent().getData());
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	// The post goes through main_rel, so the runnable runs on the UI thread. That thread is
	// required for the permission request and the progress dialog.
	main_rel
	.postDelayed(new PermissionCheckRunnable(), 1000);
}



private void initUI() {
	rel_arrow_up=(RelativeLayout) findViewById(R.id.rel_arrow_up);
	rel_auto=(RelativeLayout) findViewById(R.id.rel_auto);
	
	rel_color=(RelativeLayout) findViewById(R.id.rel_color);
	rel_bw=(RelativeLayout) findViewById(R.id.rel_bw);
	rel_lasso=(RelativeLayout) findViewById(R.id.rel_lasso);
	rel_zoom=(RelativeLayout) findViewById(R.id.rel_zoom);	
	rel_desc=(RelativeLayout) findViewById(R.id.rel_desc);	

	rel_instr=(LinearLayout) findViewById(R.id.rel_instr);		
	inside_cut_lay=(RelativeLayout) findViewById(R.id.inside_cut_lay);		
	outside_cut_lay=(RelativeLayout) findViewById(R.id.outside_cut_lay);		
	rel_instr1=(RelativeLayout) findViewById(R.id.rel_instr1);		
	rel_instr2=(RelativeLayout) findViewById(R.id.rel_instr2);
	offset_seekbar_lay=(RelativeLayout) findViewById(R.id.offset_seekbar_lay);
	rel_seek_container=(RelativeLayout) findViewById(R.id.rel_seek_container);
	
	
	auto_btn_rel=(RelativeLayout) findViewById(R.id.auto_btn_rel);	
	erase_btn_rel=(RelativeLayout) findViewById(R.id.erase_btn_rel);	
	restore_btn_rel=(RelativeLayout) findViewById(R.id.restore_btn_rel);	
	lasso_btn_rel=(RelativeLayout) findViewById(R.id.lasso_btn_rel);	
	zoom_btn_rel=(RelativeLayout) findViewById(R.id.zoom_btn_rel);
	headertext=(TextView) findViewById(R.id.headertext);	
	txt_desc=(TextView) findViewById(R.id.txt_desc);	
	main_rel=(RelativeLayout) findViewById(R.id.main_rel);		
	
	lay_threshold_seek=(LinearLayout) findViewById(R.id.lay_threshold_seek);
	lay_offset_seek=(LinearLayout) findViewById(R.id.lay_offset_seek);	
	lay_lasso_cut=(LinearLayout) findViewById(R.id.lay_lasso_cut);	
	
	undo_btn=(ImageButton) findViewById(R.id.btn_undo);
	redo_btn=(ImageButton)findViewById(R.id.btn_redo);
	btn_up=(ImageButton)findViewById(R.id.btn_up);
	rel_up_btns=(RelativeLayout) findViewById(R.id.rel_up_btns);	
	rel_down_btns=(RelativeLayout) findViewById(R.id.rel_down_btns);	
	rel_down=(RelativeLayout) findViewById(R.id.rel_down);	
		
	auto_btn=(ImageButton)findViewById(R.id.auto_btn);
	erase_btn=(ImageButton)findViewById(R.id.erase_btn);
	restore_btn=(ImageButton)findViewById(R.id.restore_btn);
	lasso_btn=(ImageButton)findViewById(R.id.lasso_btn);
	zoom_btn=(ImageButton)findViewById(R.id.zoom_btn);
	
	back_btn=(ImageButton)findViewById(R.id.btn_back);	
	save_btn=(ImageButton)findViewById(R.id.save_image_btn);
	btn_bg=(ImageButton)findViewById(R.id.btn_bg);
			
	tbg_img=(ImageView) findViewById(R.id.tbg_img);
	txt_undo=(TextView) findViewById(R.id.txt_undo);
	txt_redo=(TextView) findViewById(R.id.txt_redo);

	// All tool, undo, redo, save, background and cut buttons share this activity as their click
	// listener. onClick tells them apart by view id.
	btn_up.setOnClickListener(this);
	rel_down.setOnClickListener(this);
	back_btn.setOnClickListener(this);
	undo_btn.setOnClickListener(this);
	redo_btn.setOnClickListener(this);
	
	
	undo_btn.setEnabled(false);
	redo_btn.setEnabled(false);
	
	save_btn.setOnClickListener(this);
	btn_bg.setOnClickListener(this);
	
	erase_btn.setOnClickListener(this);
	auto_btn.setOnClickListener(this);
	lasso_btn.setOnClickListener(this);
	restore_btn.setOnClickListener(this);
	zoom_btn.setOnClickListener(this);
	
	inside_cut_lay.setOnClickListener(this);
	outside_cut_lay.setOnClickListener(this);
	
	
	btnArr[0]=findViewById(R.id.auto_btn_lay);
	btnArr[1]=findViewById(R.id.erase_btn_lay);
	btnArr[2]=findViewById(R.id.restore_btn_lay);
	btnArr[3]=findViewById(R.id.lasso_btn_lay);
	btnArr[4]=findViewById(R.id.zoom_btn_lay);
	
	btnArr1[0]=findViewById(R.id.auto_btn_lay1);
	btnArr1[1]=findViewById(R.id.erase_btn_lay1);
	btnArr1[2]=findViewById(R.id.restore_btn_lay1);
	btnArr1[3]=findViewById(R.id.lasso_btn_lay1);
	btnArr1[4]=findViewById(R.id.zoom_btn_lay1);

	
	offset_seekbar=(SeekBar) findViewById(R.id.offset_seekbar);
	offset_seekbar1=(SeekBar) findViewById(R.id.offset_seekbar1);
	offset_seekbar2=(SeekBar) findViewById(R.id.offset_seekbar2);
	
	// One listener serves all three offset bars, so whichever bar is active writes the same offset
	// value into the DrawingView.
	OffsetSeekListener offsetSeekListener = new OffsetSeekListener();
	offset_seekbar.setOnSeekBarChangeListener(offsetSeekListener);
	offset_seekbar1.setOnSeekBarChangeListener(offsetSeekListener);
	offset_seekbar2.setOnSeekBarChangeListener(offsetSeekListener);
	radius_seekbar=(SeekBar) findViewById(R.id.radius_seekbar);
	radius_seekbar.setOnSeekBarChangeListener(new RadiusSeekListener());
	threshold_seekbar=(SeekBar) findViewById(R.id.threshold_seekbar);
	threshold_seekbar.setOnSeekBarChangeListener(new ThresholdSeekListener());
	
}



private void setAdMob() {
	// Both branches load the same interstitial unit. The non-personalized branch adds the extras
	// bundle from MainActivity to the request.
	if(MainActivity.mPersonalizedAds)
	{
			AdRequest adRequest = new AdRequest.Builder().build();
			// Prepare the Interstitial Ad
            mInterstitialAd = new InterstitialAd(EraserActivity.this);
            // Insert the Ad Unit ID
            mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            mInterstitialAd.loadAd(adRequest);
	}
	else
	{
		AdRequest adRequest = new AdRequest.Builder()
	      .addNetworkExtrasBundle(AdMobAdapter.class, MainActivity.getNonPersonalizedAdsBundle()).build();
			mInterstitialAd = new InterstitialAd(EraserActivity.this);
          // Insert the Ad Unit ID
          mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
          mInterstitialAd.loadAd(adRequest);
	}
}

@Override
public void onClick(final View v) {
	// Until setImageBitmap creates the DrawingView, every button except back only shows a warning.
	// This guard keeps the cases below from calling a null view.
	if (drawingView == null) {
		if (v.getId() != R.id.btn_back) {
			Toast.makeText(this,
					getResources().getString(R.string.import_img_warning),
					Toast.LENGTH_SHORT).show();
			return;
		}
	}
	switch (v.getId()) {
	// The inside and outside cut buttons pick the side the cut is applied to, show the offset
	// slider and stop the attention animation started in actionCompleted.
	case R.id.inside_cut_lay:
		offset_seekbar_lay.setVisibility(View.VISIBLE);
		drawingView.enableInsideCut(true);
		inside_cut_lay.clearAnimation();
		outside_cut_lay.clearAnimation();
		
		break;
	case R.id.outside_cut_lay:
		offset_seekbar_lay.setVisibility(View.VISIBLE);
		drawingView.enableInsideCut(false);
		inside_cut_lay.clearAnimation();
		outside_cut_lay.clearAnimation();
		
		break;
	case R.id.btn_up:
		showButtonsLayout(true);
		break;
	case R.id.rel_down:

		showButtonsLayout(false);
		break;

	// Each tool is reachable from three ids: the button itself, its rel wrapper and the lay1 copy.
	// A tap from the lay1 copy skips showButtonsLayout.
	case R.id.auto_btn:
	case R.id.auto_btn_rel:
	case R.id.auto_btn_lay1:
		setSelected(R.id.auto_btn_lay);
		drawingView.enableTouchClear(true);
		// Clearing main_rel's touch listener removes any zoom gesture handler, so touches reach
		// the DrawingView as edits.
		main_rel.setOnTouchListener(null);
		drawingView.setMODE(2);
		drawingView.invalidate();
		if (v.getId() != R.id.auto_btn_lay1) {
			showButtonsLayout(false);
		}
		break;
	case R.id.erase_btn:
	case R.id.erase_btn_rel:
	case R.id.erase_btn_lay1:
		setSelected(R.id.erase_btn_lay);
		drawingView.enableTouchClear(true);
		main_rel.setOnTouchListener(null);
		drawingView.setMODE(1);
		drawingView.invalidate();
		if (v.getId() != R.id.erase_btn_lay1) {
			showButtonsLayout(false);
		}
		break;
	case R.id.restore_btn:
	case R.id.restore_btn_rel:
	case R.id.restore_btn_lay1:
		setSelected(R.id.restore_btn_lay);
		drawingView.enableTouchClear(true);
		main_rel.setOnTouchListener(null);
		drawingView.setMODE(4);
		drawingView.invalidate();
		if (v.getId() != R.id.restore_btn_lay1) {
			showButtonsLayout(false);
		}
		break;
	case R.id.lasso_btn:
	case R.id.lasso_btn_lay1:
	case R.id.lasso_btn_rel:
		offset_seekbar_lay.setVisibility(View.VISIBLE);
		setSelected(R.id.lasso_btn_lay);
		drawingView.enableTouchClear(true);
		main_rel.setOnTouchListener(null);
		drawingView.setMODE(3);
		drawingView.invalidate();
		if (v.getId() != R.id.lasso_btn_lay1) {
			showButtonsLayout(false);
		}

		break;
	case R.id.btn_back:
		leave_page_alert();
		break;

	// Zoom is the reverse of the other tools. It turns off touch clearing in the DrawingView and
	// puts a gesture listener on main_rel, which scales the container instead of editing pixels.
	case R.id.zoom_btn:
	case R.id.zoom_btn_lay1:
	case R.id.zoom_btn_rel:
		drawingView.enableTouchClear(false);
		MultiTouchListener multiTouchListener = new MultiTouchListener();
		main_rel.setOnTouchListener(multiTouchListener);
		setSelected(R.id.zoom_btn_lay);
		drawingView.setMODE(0);
		drawingView.invalidate();
		if (v.getId() != R.id.zoom_btn_lay1) {
			showButtonsLayout(false);
		}
		break;
	case R.id.save_image_btn:
		
		// If no ad has loaded, the result is shown at once. Otherwise the result opens only from
		// onAdClosed, so the user never reaches FeatherActivity while the ad is still on screen.
		if (mInterstitialAd.isLoaded())
		{
            mInterstitialAd.show();
            mInterstitialAd.setAdListener(new AdListener(){
	    		@Override
	    		public void onAdClosed() {
	    			showFeather();
	    		}
        		 
        	});
        }
        else 
        {
        	showFeather();
        }
		
		
		break;

	case R.id.btn_bg:
		changeBG();
		break;

	
	case R.id.btn_undo:

		// The dialog cannot be cancelled. The worker posts undoChange to the UI thread, sleeps 500
		// ms and then dismisses the dialog, so the dialog stays up for about half a second.
		final ProgressDialog undoDialog = ProgressDialog.show(EraserActivity.this, "", getString(R.string.undoing)+"...",
				true);
		undoDialog.setCancelable(false);
		new Thread(new Runnable() {
			public void run() {
				try {
					runOnUiThread(new UndoRunnable());
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
				undoDialog.dismiss();
			}

			class UndoRunnable implements Runnable {
				public void run() {
					drawingView.undoChange();
				}
			}
		}).start();
		break;

	case R.id.btn_redo:

		// Same pattern as undo: redoChange runs on the UI thread while the worker keeps the dialog
		// visible for about 500 ms.
		final ProgressDialog redoDialog = ProgressDialog.show(EraserActivity.this, "", getString(R.string.redoing)+"...",
				true);
		redoDialog.setCancelable(false);
		new Thread(new Runnable() {
			public void run() {
				try {
					runOnUiThread(new RedoRunnable());
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
				redoDialog.dismiss();
			}

			class RedoRunnable implements Runnable {
				public void run() {
					drawingView.redoChange();
				}
			}
		}).start();
		break;

	}
}

/**
 * The result travels through the static bitmap field rather than the intent. A null final bitmap
 * closes the editor instead of opening FeatherActivity.
 */
private void showFeather() {
	bitmap = drawingView.getFinalBitmap();

	if (bitmap != null) {
		Intent completed = new Intent(EraserActivity.this,
				FeatherActivity.class);
		 startActivity(completed);
	} else {
		finish();
	}
}

@Override
public void onBackPressed() {
	leave_page_alert();
}


/**
 * Each tap shows the next tiled background and sets the button's own background to the one the
 * following tap will show. For example, from type 1 it tiles tbg1, moves to type 2 and previews
 * tbg2. Type 6 returns to the transparent checkerboard and type 1.
 */
private void changeBG() {

	if (EraserActivity.curBgType == 1) {
		EraserActivity.curBgType = 2;
		// The image is cleared first so the view lets go of the old tiled bitmap before the new
		// one is built.
		tbg_img.setImageBitmap(null);
		tbg_img.setImageBitmap(ImageUtils.getTiledBitmap(
				EraserActivity.this, R.drawable.tbg1, width, height));
		btn_bg.setBackgroundResource(R.drawable.tbg2);
	} else if (EraserActivity.curBgType == 2) {
		EraserActivity.curBgType = 3;
		tbg_img.setImageBitmap(null);
		tbg_img.setImageBitmap(ImageUtils.getTiledBitmap(
				EraserActivity.this, R.drawable.tbg2, width, height));
		btn_bg.setBackgroundResource(R.drawable.tbg3);
	} else if (EraserActivity.curBgType == 3) {
		EraserActivity.curBgType = 4;
		tbg_img.setImageBitmap(null);
		tbg_img.setImageBitmap(ImageUtils.getTiledBitmap(
				EraserActivity.this, R.drawable.tbg3, width, height));
		btn_bg.setBackgroundResource(R.drawable.tbg4);
	} else if (EraserActivity.curBgType == 4) {
		EraserActivity.curBgType = 5;
		tbg_img.setImageBitmap(null);
		tbg_img.setImageBitmap(ImageUtils.getTiledBitmap(
				EraserActivity.this, R.drawable.tbg4, width, height));
		btn_bg.setBackgroundResource(R.drawable.tbg5);
	} else if (EraserActivity.curBgType == 5) {
		EraserActivity.curBgType = 6;
		tbg_img.setImageBitmap(null);
		tbg_img.setImageBitmap(ImageUtils.getTiledBitmap(
				EraserActivity.this, R.drawable.tbg5, width, height));
		btn_bg.setBackgroundResource(R.drawable.bg_transparent);
	} else if (EraserActivity.curBgType == 6) {
		EraserActivity.curBgType = 1;
		tbg_img.setImageBitmap(null);
		tbg_img.setImageBitmap(ImageUtils.getTiledBitmap(
				EraserActivity.this, R.drawable.bg_transparent, width, height));
		btn_bg.setBackgroundResource(R.drawable.tbg1);
	}
}


/**
 * When given true, it shows the upper button row with the slide-up animation if that row is not
 * already visible, then hides the lower row when the animation ends. When given false, it changes
 * nothing.
 */
private void showButtonsLayout(boolean isAnimate) {
	if (!isAnimate) {
		// do nothing
	} else {
		if (rel_up_btns.getVisibility() != View.VISIBLE) {
			rel_up_btns.setVisibility(View.VISIBLE);
			rel_up_btns.startAnimation(animSlideUp);
			// The listener is attached after startAnimation, so it is in place before the end
			// callback fires on a later frame.
			animSlideUp
					.setAnimationListener(new HideDownButtonsListener());
		}
	}

}

class HideDownButtonsListener implements AnimationListener {

	@Override
	public void onAnimationEnd(Animation arg0) {
		rel_down_btns.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {

	}

	@Override
	public void onAnimationStart(Animation arg0) {

	}

}


/**
 * The URI is also saved in a static field for the worker thread. The long side of the working area
 * is the resample target, for example 1560 on a 1080x1560 area.
 */
private void importImageFromUri(Uri selectedImageUri) {

	EraserActivity.selectedImageUri = selectedImageUri;
	this.importFailed = false;
	// The dialog cannot be cancelled, so dismissing it is the only way out of the loading state.
	// Both the worker's success path and its failure path end in dismiss.
	final ProgressDialog ringProgressDialog = ProgressDialog.show(this,
			"", getResources().getString(R.string.importing_image), true);
	ringProgressDialog.setCancelable(false);
	new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				sourceBitmap = ImageUtils.getResampleImageBitmap(
						EraserActivity.this, EraserActivity.selectedImageUri,
						EraserActivity.this,
						width>height? width : height);
				Log.i("texting",sourceBitmap.getWidth()+" "+width+" Resizing Image "+ (sourceBitmap.getWidth() > width || sourceBitmap.getHeight() > height) +" "+sourceBitmap.getHeight()+" "+height);

				// The bitmap is fitted to width by height when it exceeds either bound, or when it
				// is smaller on both. With a 1080x1560 area, 2000x1000 and 800x1200 are resized,
				// but 1000x1560 is kept.
				if (sourceBitmap.getWidth() > width || sourceBitmap.getHeight() > height || ( sourceBitmap.getWidth() < width && sourceBitmap.getHeight() < height ) )
					sourceBitmap = ImageUtils.resizeBitmap(sourceBitmap,width,height);
				

				// If the resampler returns null, the getWidth call above already throws, and the
				// catch below marks the import as failed.
				if (sourceBitmap == null) {
					importFailed = true;
				}
				// The one-second pause keeps the import dialog on screen before it is dismissed.
				Thread.sleep(1000);
			} catch (OutOfMemoryError oex) {
				oex.printStackTrace();
				importFailed = true;
				ringProgressDialog.dismiss();
			} catch (Exception ex) {
				ex.printStackTrace();
				importFailed = true;
				ringProgressDialog.dismiss();
			}
			ringProgressDialog.dismiss();
		}
	}).start();
	// The editor is built from the dismiss callback, so setImageBitmap runs only after the worker
	// has finished with sourceBitmap.
	ringProgressDialog
			.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// importFailed is set only by the worker thread and read here after dismissal.
					if (importFailed) {
						Toast.makeText(
								EraserActivity.this,
								getResources().getString(
										R.string.import_error),
								Toast.LENGTH_SHORT).show();
						// A failed import closes the editor after the toast, so no screen is left
						// without a DrawingView.
						finish();
					} else {
						setImageBitmap();
					}
				}

			});

}

/**
 * Builds the editing stack. The green layer is added to main_rel first and the DrawingView second,
 * so the tint sits underneath and only shows through where the DrawingView lets it.
 */
private void setImageBitmap() {

	drawingView = new DrawingView(this);
	greenLayerView = new ImageView(this);
	drawingView.setImageBitmap(sourceBitmap);
	greenLayerView.setImageBitmap(getGreenLayerBitmap(sourceBitmap));
	drawingView.enableTouchClear(false);
	drawingView.setMODE(0);
	drawingView.invalidate();
	// These positions set the starting values through the listeners: an offset of 225 - 150 = 75
	// and a radius of 18 + 2 = 20. The threshold listener acts only when a drag ends, so setting
	// 20 here does not call setThreshold.
	offset_seekbar.setProgress(225);
	radius_seekbar.setProgress(18);
	threshold_seekbar.setProgress(20);
	RelativeLayout main_rel_parent=(RelativeLayout) findViewById(R.id.main_rel_parent);
	LayoutParams parent_layParams=(LayoutParams) main_rel_parent.getLayoutParams();
	// Clearing the container and resetting its scale to 1 removes anything left from a zoom or an
	// earlier import.
	main_rel.removeAllViews();
	main_rel.setScaleX(1f);
	main_rel.setScaleY(1f);
	
	main_rel.addView(greenLayerView);
	main_rel.addView(drawingView);
	
	main_rel_parent.setLayoutParams(parent_layParams);
	
	drawingView.invalidate();
	greenLayerView.setVisibility(View.GONE);

	// The DrawingView reports how many undo and redo steps are available. The enabled state
	// selects the active or greyed icon, and the step count is written to the matching label.
	drawingView.setUndoRedoListener(new UndoRedoListener() {

		@Override
		public void enableUndo(boolean enabled, int steps) {
			if (enabled)
				setBGDrawable(txt_undo, steps, undo_btn,
						R.drawable.ic_undo, enabled);
			else
				setBGDrawable(txt_undo, steps, undo_btn,
						R.drawable.ic_undo_1, enabled);
		}

		@Override
		public void enableRedo(boolean enabled, int steps) {
			if (enabled)
				setBGDrawable(txt_redo, steps, redo_btn,
						R.drawable.ic_redo, enabled);
			else
				setBGDrawable(txt_redo, steps, redo_btn,
						R.drawable.ic_redo_1, enabled);
		}
	});

	// The green layer was already drawn into its own new bitmap by getGreenLayerBitmap before this
	// recycle.
	sourceBitmap.recycle();
	drawingView.setActionListener(new ActionListener() {

		@Override
		public void onActionCompleted(final int mode) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Mode 5 is the only completion that hides the offset slider here. onAction
					// hides the slider container for action 0 and shows it for action 1.
					if (mode == 5) {
						offset_seekbar_lay.setVisibility(View.GONE);
					}
				}
			});
		}

		@Override
		public void onAction(final int action) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (action == 0) {
						rel_seek_container.setVisibility(View.GONE);
					}
					if (action == 1) {
						rel_seek_container
								.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	});

}


/**
 * Moves the guided hints one step after a tool's first use. It hides the current hint, animates
 * the next one and enables the next tool while disabling the one just used: mode 2 unlocks erase,
 * 1 unlocks restore, 4 unlocks lasso and 3 unlocks zoom. Mode 5 shows the inside and outside cut
 * instructions.
 */
private void actionCompleted(final int mode) {
	runOnUiThread(new Runnable() {
		public void run() {
			if (mode == 2) {
				rel_desc.setVisibility(View.GONE);
				rel_desc.clearAnimation();
				
				rel_color.setVisibility(View.VISIBLE);
				rel_color.startAnimation(scale_anim);
				erase_btn_rel.startAnimation(scale_anim);
				
				erase_btn.setEnabled(true);
				erase_btn_rel.setEnabled(true);
			
				auto_btn.setEnabled(false);
				auto_btn_rel.setEnabled(false);
				
			}
			if (mode == 1) {
				rel_desc.setVisibility(View.GONE);
				rel_desc.clearAnimation();
				rel_bw.setVisibility(View.VISIBLE);
				rel_bw.startAnimation(scale_anim);
				restore_btn_rel.startAnimation(scale_anim);

				restore_btn.setEnabled(true);
				restore_btn_rel.setEnabled(true);
			
				erase_btn.setEnabled(false);
				erase_btn_rel.setEnabled(false);
			}
			if (mode == 4) {
				rel_desc.setVisibility(View.GONE);
				rel_desc.clearAnimation();
				rel_lasso.setVisibility(View.VISIBLE);
				rel_lasso.startAnimation(scale_anim);
				lasso_btn_rel.startAnimation(scale_anim);
				
				lasso_btn.setEnabled(true);
				lasso_btn_rel.setEnabled(true);
			
				restore_btn.setEnabled(false);
				restore_btn_rel.setEnabled(false);
			}
			if (mode == 3) {

				rel_instr.setVisibility(View.GONE);
				
				rel_zoom.setVisibility(View.VISIBLE);
				
				rel_zoom.startAnimation(scale_anim);
				zoom_btn_rel.startAnimation(scale_anim);
				
				zoom_btn.setEnabled(true);
				zoom_btn_rel.setEnabled(true);
				lasso_btn.setEnabled(false);
				lasso_btn_rel.setEnabled(false);
			}

			if (mode == 5) {
				rel_desc.setVisibility(View.GONE);
				rel_desc.clearAnimation();
				rel_instr.setVisibility(View.VISIBLE);
				rel_instr1.startAnimation(scale_anim);
				rel_instr2.startAnimation(scale_anim);
				outside_cut_lay.startAnimation(scale_anim);
				inside_cut_lay.startAnimation(scale_anim);
			
				offset_seekbar_lay.setVisibility(View.GONE);
				rel_zoom.setVisibility(View.GONE);
				zoom_btn.clearAnimation();
				
			}
		}
	});
}


/**
 * Wraps the work in runOnUiThread so the undo/redo listener can call it from any thread.
 */
public void setBGDrawable(final TextView txt,final int steps,
		final ImageView img, final int id, final boolean enabled) {
	runOnUiThread(new Runnable() {
		public void run() {
				img.setBackgroundResource(id);
				img.setEnabled(enabled);
				txt.setText((steps)+"");
		}
	});

}


/**
 * Returns a new bitmap the same size and config as the source. The source is drawn first, then
 * green paint at alpha 80 of 255 (about 31 percent) is laid over the whole canvas, including
 * transparent pixels.
 */
public Bitmap getGreenLayerBitmap(Bitmap source) {
	final Bitmap greenLayer = Bitmap.createBitmap(
			source.getWidth(), source.getHeight(),
			source.getConfig());
	Canvas greenCanvas = new Canvas(greenLayer);
	Paint paint = new Paint();
	paint.setColor(Color.GREEN);
	paint.setAlpha(80);
	greenCanvas.drawBitmap(source, 0, 0, null);
	greenCanvas.drawPaint(paint);
	return greenLayer;

}

@Override
protected void onDestroy() {

	// Both bitmaps are cleared after recycling so a later null check sees them as gone. The static
	// bitmap field is released here too.
	if (sourceBitmap != null) {
		sourceBitmap.recycle();
		sourceBitmap = null;
	}
	if (bitmap != null) {
		bitmap.recycle();
		bitmap = null;
	}
	
	
	super.onDestroy();
}




/**
 * Shows the slider panel that belongs to the chosen tool and sets the header text. For erase,
 * auto, lasso and restore, it also moves that panel's offset bar to the DrawingView's current
 * offset plus 150. For example, an offset of 75 puts the bar at 225.
 */
public void setSelected(int selId) {

	if (selId == R.id.erase_btn_lay) {
		int offset = drawingView.getOffset();
		offset_seekbar.setProgress(offset+150);
		lay_offset_seek.setVisibility(View.VISIBLE);
		lay_threshold_seek.setVisibility(View.GONE);
		lay_lasso_cut.setVisibility(View.GONE);
		headertext.setText(getResources().getString(R.string.erase));
	}
	if (selId == R.id.auto_btn_lay) {
		int offset = drawingView.getOffset();
		offset_seekbar1.setProgress(offset+150);
		lay_offset_seek.setVisibility(View.GONE);
		lay_threshold_seek.setVisibility(View.VISIBLE);
		lay_lasso_cut.setVisibility(View.GONE);
		headertext.setText(getResources().getString(R.string.auto));
	}
	if (selId == R.id.lasso_btn_lay) {
		int offset = drawingView.getOffset();
		offset_seekbar2.setProgress(offset+150);
		lay_offset_seek.setVisibility(View.GONE);
		lay_threshold_seek.setVisibility(View.GONE);
		lay_lasso_cut.setVisibility(View.VISIBLE);
		headertext.setText(getResources().getString(R.string.lasso));
	}
	if (selId == R.id.restore_btn_lay) {
		int offset = drawingView.getOffset();
		offset_seekbar.setProgress(offset+150);
		lay_offset_seek.setVisibility(View.VISIBLE);
		lay_threshold_seek.setVisibility(View.GONE);
		lay_lasso_cut.setVisibility(View.GONE);
		headertext.setText(getResources().getString(R.string.restore));
	}
	if (selId == R.id.zoom_btn_lay) {
		lay_offset_seek.setVisibility(View.GONE);
		lay_threshold_seek.setVisibility(View.GONE);
		lay_lasso_cut.setVisibility(View.GONE);
		headertext.setText(getResources().getString(R.string.zoom));
	}
	// The green tint is visible only in restore mode and hidden for every other tool.
	if (selId == R.id.restore_btn_lay) {
		greenLayerView.setVisibility(View.VISIBLE);
	} else {

		greenLayerView.setVisibility(View.GONE);
	}

	// When leaving zoom for an editing tool, the DrawingView is given the container's current
	// scale, which zoom gestures may have changed, so it can adjust to that zoom.
	if (selId != R.id.zoom_btn_lay) {
		float scale=main_rel.getScaleX();
		drawingView.updateOnScale(scale);
	}
}


public void leave_page_alert() {
	// Devices at Ice Cream Sandwich or later use the device-default dialog theme. Older ones keep
	// Holo.
	int deviceSDK = android.os.Build.VERSION.SDK_INT;
	int theme=android.R.style.Theme_Holo_Dialog_NoActionBar;
	if(deviceSDK>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	{
		theme=android.R.style.Theme_DeviceDefault_Dialog_NoActionBar;
	}
	
	AlertDialog dialog=new AlertDialog.Builder(EraserActivity.this,theme)
    .setMessage(getResources().getString(R.string.leave_page_msg))
    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
             dialog.cancel();
         }
     })
    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
         // Yes closes the editor. No only cancels the dialog and stays on the page.
         public void onClick(DialogInterface dialog, int which) {
             finish();
             dialog.cancel();
         }
     })
    .create();
	dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;

	dialog.show();
}


/**
 * Records that the tutorial has been seen by storing false under needForTut, then closes the
 * activity. commit writes the preference synchronously before finish.
 */
class TutorialExitListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		Editor editor=sharedpreferences.edit();
		editor.putBoolean("needForTut", false);
		editor.commit();
		finish();
		
	}

} 

/**
 * Ignores touch-down. On touch-up it shows the lower button row, hides the upper row and the
 * description, then opens a non-cancellable instruction dialog.
 */
class TouchUpTutorialCallback implements MultiTouchListener.TouchCallbackListener{

	@Override
	public void onTouchCallback(View v) {
	}

	@Override
	public void onTouchUpCallback(View v) {
		rel_down_btns.setVisibility(View.VISIBLE);
		rel_up_btns.setVisibility(View.GONE);
		rel_desc.setVisibility(View.GONE);
		rel_desc.clearAnimation();
		
		final Dialog dialog = new Dialog(EraserActivity.this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.instructiondialog);
        dialog.setCancelable(false);
        Button btn_ok=(Button) dialog.findViewById(R.id.ok);
        btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK stores needForTut as false, closes the dialog and finishes the activity, so
				// the instruction dialog offers no other way to leave.
				Editor editor=sharedpreferences.edit();
				editor.putBoolean("needForTut", false);
				editor.commit();
				dialog.dismiss();
				finish();
			}
		});
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();

	}

}


/**
 * Converts bar progress to a signed offset by subtracting 150. For example, progress 225 gives +75
 * and progress 0 gives -150. The null check skips any change made before the DrawingView exists.
 */
class OffsetSeekListener implements
		SeekBar.OnSeekBarChangeListener {
	public void onProgressChanged(SeekBar seekBar,
			int progress, boolean fromUser) {
		if (drawingView != null) {
			drawingView.setOffset(progress-150);
			drawingView.invalidate();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {

	}

}

/**
 * The brush radius is progress plus 2, so even progress 0 gives a radius of 2. The starting
 * progress of 18 gives 20.
 */
class RadiusSeekListener implements
		SeekBar.OnSeekBarChangeListener {
	public void onProgressChanged(SeekBar seekBar,
			int progress, boolean fromUser) {
		if (drawingView != null) {
			drawingView.setRadius(progress+2);
			drawingView.invalidate();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {

	}

}

/**
 * The threshold is applied only when the user lifts off the bar, not on every progress change, so
 * updateThreshHold runs once per drag. The level is progress plus 10; for example, 20 gives 30.
 */
class ThresholdSeekListener implements
		SeekBar.OnSeekBarChangeListener {
	public void onProgressChanged(SeekBar seekBar,
			int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (drawingView != null) {
			int level = seekBar.getProgress();
			level = level + 10;
			drawingView.setThreshold(level);
			drawingView.updateThreshHold();
		}
	}

}
}
