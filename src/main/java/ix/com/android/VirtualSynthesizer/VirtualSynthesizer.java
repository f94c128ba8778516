/*
 * Runs a full-screen touch keyboard of 24 pads in a 6-by-4 grid, each playing one loaded sample
 * through a shared SoundPool at a pitch set by the pad's index. onCreate binds the pad layouts and
 * sizes them to the screen, and onTouchEvent turns touch coordinates into pad indices that drive
 * touchDown and touchUp. Those two keep mButtonDown and mStream in step, so every sounding stream
 * has a pad marked down. On start, a consent dialog and a loading screen gate banner-ad loading;
 * static flags remember which of them still need showing across onStop and onStart. The options
 * menu swaps the sample, either from bundled resources or from a file picked in another activity.
 */
package ix.com.android.VirtualSynthesizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

/**
 * All pad, layout, sound and dialog state is held in static fields, so it outlives a single
 * Activity instance and is rebound by onCreate each time.
 */
public class VirtualSynthesizer extends Activity {

	/**
	 * Indexed 0..23 in row-major grid order, matching mLayout and the index computed in
	 * onTouchEvent.
	 */
	private static ImageButton[] mButton;
	static LinearLayout[] mLayout;
	private static LinearLayout mLayoutRow1; 
	private static LinearLayout mLayoutRow2;
	private static LinearLayout mLayoutRow3;
	private static LinearLayout mLayoutRow4;
	private static LinearLayout mLayoutAd; 
	/**
	 * True while a pad is held; touchDown and touchUp check it so a repeated down or up for the
	 * same pad plays or stops nothing twice.
	 */
	private static boolean[] mButtonDown;
	private static int mDisplaySizeX;
	/**
	 * Height in pixels of the ad row, subtracted from touch Y so row 0 of the grid starts just
	 * below it.
	 */
	private static int mAdSizeY;
	private static int mDisplaySizeY;
	/**
	 * Width and height of one pad in pixels, the divisors that turn a touch position into a column
	 * and row.
	 */
	private static int mButtonSizeX;
	private static int mButtonSizeY;

	private static final int MENU_EXIT = Menu.FIRST;
	private static final int MENU_SETSAMPLE = Menu.FIRST + 1;

	private static SoundPool soundPool1;
	/**
	 * Sample id returned by SoundPool.load; every pad plays this same id at a different rate.
	 */
	public static int SOUND1;
	
	/**
	 * Loop count passed to play: 0 plays once, -1 repeats until the stream is stopped, set only
	 * for the sustain sample.
	 */
	private static int mLoop = 0;
	
	/**
	 * Stream id per pad from SoundPool.play, or 0 when nothing is sounding, which is the value
	 * stopSound tests.
	 */
	private static int[] mStream;
	private static int mStream1;
	private static int mStream2;
	
	/**
	 * 1 plus this is the per-step rate factor above pad 12; twelve steps give about 1.0595^12 =
	 * 2.0, twice the sample rate.
	 */
	public static final float mMagicPercent = 0.05946309f;

	/**
	 * Paths under external storage: .../media/, then .../media/audio/, then
	 * .../media/audio/ringtones/, which VS_DIRECTORY equals.
	 */
	public static final String VS_MEDIA_DIRECTORY = Environment.getExternalStorageDirectory().toString()+"/media/";
	public static final String VS_AUDIO_DIRECTORY = VS_MEDIA_DIRECTORY+"audio/";
	public static final String VS_RINGTONE_DIRECTORY = VS_AUDIO_DIRECTORY+"ringtones/";
	public static final String VS_DIRECTORY = VS_RINGTONE_DIRECTORY;
	
	// Google Admob ad
	private AdView mAdView;
    private static final int MENU_ABOUT = Menu.FIRST + 2;
    
    // Interstitial ad
	private static InterstitialAd interstitial;
	/**
	 * Counts interstitial requests in this process; requests stop after the fourth and display is
	 * refused from the fifth on.
	 */
	private static int interstitialsessioncounter = 0;
	private static long interstitiallasttimedisplayed = 0;
	private static int interstitialstartpoint = 0;
	
	/**
	 * Seconds that must pass after one interstitial is shown before another may be shown.
	 */
	private static final int interstitialtimeout = 30;
	
	/**
	 * Static flags read in onStart so a loading screen or consent dialog dismissed by onStop is
	 * shown again on return.
	 */
	private static boolean mSetShowLoadingScreenDialog = false;
	private static boolean mSetShowCookiesDialog = true;
	
	private static Dialog mLoadingScreenDialog;
	AlertDialog mCookiesAlertDialog;
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	  // Clears and rebuilds the menu each time it is prepared, so items are never added twice.
	  menu.clear();
	  onCreateOptionsMenu(menu);
	  return true;
	}
	
	@Override
	public void openOptionsMenu() {
	    Configuration config = getResources().getConfiguration();
	    // On screens reporting a size above LARGE, the configuration is set to LARGE around the
	    // super call and then restored, so the menu opens at the smaller size.
	    if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
	        int originalScreenLayout = config.screenLayout;
	        config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
	        super.openOptionsMenu();
	        config.screenLayout = originalScreenLayout;
	    } else {
	        super.openOptionsMenu();
	    }
	}

	/**
	 * Adds an overflow button at the top right over the content, only on devices without a
	 * hardware menu key, so the options menu stays reachable.
	 */
	private void addOptionalMenuButton()
	{
		// Add the Options button
		try
		{
			if (!ViewConfiguration.get(this).hasPermanentMenuKey())
			{
				Button buttonoptions = new Button(this);
				buttonoptions.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openOptionsMenu();
					}
				});
				buttonoptions.setBackgroundResource(R.drawable.ic_menu_moreoverflow_normal_holo_dark);

				RelativeLayout overflowmenubutton = new RelativeLayout(this);
				overflowmenubutton.setGravity(Gravity.RIGHT | Gravity.TOP);
				overflowmenubutton.addView(buttonoptions);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				getWindow().addContentView(overflowmenubutton, params);
				
			}
		}
		catch (java.lang.NoSuchMethodError e)
		{
			// Ignore
		}
	}
	
	@SuppressWarnings("deprecation")
	private void doLockOrientation()
	{
		Display display = getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		
		int displayHeight;
		int displayWidth;
		// Display.getSize exists only from HONEYCOMB_MR2 onward, so older levels read the
		// deprecated width and height getters.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			displayHeight = display.getHeight();
			displayWidth = display.getWidth();
		}
		else
		{
			Point size = new Point();
			display.getSize(size);
			displayHeight = size.y;
			displayWidth = size.x;
		}
		
		// Rotation alone cannot tell portrait from landscape because devices differ in natural
		// orientation, so each case also compares width and height; for example ROTATION_90 with
		// 1280x800 gives LANDSCAPE, with 800x1280 gives REVERSE_PORTRAIT.
		switch(rotation)
		{
			case Surface.ROTATION_90:
				if (displayWidth > displayHeight)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case Surface.ROTATION_180:
				if (displayHeight > displayWidth)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			case Surface.ROTATION_270:
				if (displayWidth > displayHeight)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			default:
				if (displayHeight > displayWidth)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
		}
	}
	
	/**
	 * IllegalArgumentException from dismiss is swallowed, so a dialog whose window is already
	 * detached does not crash onStop.
	 */
	private void dismissCookiesDialog()
	{
		if (mCookiesAlertDialog!=null && mCookiesAlertDialog.isShowing())
		{
			try {
				mCookiesAlertDialog.dismiss();
			}
			catch (IllegalArgumentException  e){}
		}
	}
	
	/**
	 * Reads a stored acceptance flag; if unset, shows the loading screen behind a consent dialog
	 * whose Accept stores the flag and loads ads, and whose Exit or cancel finishes the activity.
	 */
	private void showCookiesDialog()
	{
		//Cookies agreement
		final SharedPreferences settings = getSharedPreferences("localPreferences", MODE_PRIVATE);
	    boolean tAreCookiesAccepted = settings.getBoolean("areCookiesAccepted", false);
	    if (!tAreCookiesAccepted)
	    {
	    	
	    	mSetShowLoadingScreenDialog = true;
	    	showLoadingScreen();
	    	
	    	OnClickListener tExitClick = new DialogInterface.OnClickListener() 
	    	{
	    	    public void onClick(DialogInterface dialog, int which) 
	    	    {
	    	    	mSetShowLoadingScreenDialog = false;
	    	    	dismissLoadingScreen();
	    	    	doExit();
	    	    }
	    	};
	    	OnClickListener tAcceptClick = new DialogInterface.OnClickListener() 
	    	{
	    	    public void onClick(DialogInterface dialog, int which) 
	    	    {
	    	    	// commit writes the preference synchronously, so the flag is stored before the
	    	    	// banner is requested.
	    	    	settings.edit().putBoolean("areCookiesAccepted", true).commit();
	    	    	// Clearing the static flag makes later onStart calls go straight to doLoadAds
	    	    	// without reading the preference.
	    	    	mSetShowCookiesDialog = false;
	    	    	doLoadAds();
	    	    }
	    	};
	    	OnCancelListener tOnCancel = new OnCancelListener()
	    	{
	    	 	  @Override
	    	 	  public void onCancel(DialogInterface dialog)
	    	 	  {
	    			mSetShowLoadingScreenDialog = false;
	    	    	dismissLoadingScreen();
	    			doExit();
	    	 	  }
	    	};
	    	mCookiesAlertDialog = new AlertDialog.Builder(VirtualSynthesizer.this).create();
	    	mCookiesAlertDialog.setTitle("Cookies and Device IDs");
	    	mCookiesAlertDialog.setMessage(Html.fromHtml("This app is using Google Admob as part of the Google Play Services for serving ads. Google Admob may use device IDs and cookies to personalize ads and content and to offer a better user experience. <a href=\"http://www.google.com/policies/privacy/partners/\">Show Details</a>"));
	    	mCookiesAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Exit", tExitClick);
	    	mCookiesAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Accept", tAcceptClick);
	    	mCookiesAlertDialog.setOnCancelListener(tOnCancel);
	    	// Set before show so that if onStop dismisses the dialog before an answer, onStart
	    	// shows it again.
	    	mSetShowCookiesDialog = true;
	    	mCookiesAlertDialog.show();
	    	
	    	// For making hyperlinked text inside AlertDialog clickable
	        ((TextView)mCookiesAlertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	        
	    }
	    else
	    {
	    	doLoadAds();
	    }
	}
	
	/**
	 * Requests the banner and then removes the loading screen, which also sets the orientation to
	 * landscape.
	 */
	private void doLoadAds()
	{
		// Create and load the Google Admob Ad
		doLoadBannerAd();
		
		dismissLoadingScreen();
	}
	
	/**
	 * Records where the flow resumes, then shows the interstitial only if one is loaded, fewer
	 * than five requests were made and 30 s have passed; e.g. last shown at 100000 ms means not
	 * before 130000 ms. Otherwise it resumes at once.
	 */
	private void displayInterstitial(int aStartingPoint)
	{
		interstitialstartpoint=aStartingPoint;
		// Show the ad if it's ready, otherwise continue without it.
	    if (interstitial!=null && interstitialsessioncounter<5 && interstitial.isLoaded() 
	    		&& System.currentTimeMillis()>(interstitiallasttimedisplayed+(interstitialtimeout*1000))) 
	    {
	      interstitial.show();
	      interstitiallasttimedisplayed = System.currentTimeMillis();
	    } else {
	      resumeOperationAfterInterstitial();
	    }
	}
	
	/**
	 * Each call counts one request and loads only while the count is at most 4 and an interstitial
	 * object exists; the first request also shows the loading screen with a 10 s timeout.
	 */
	private void requestNewInterstitial()
	{
		interstitialsessioncounter++;
		if (interstitialsessioncounter<=4 && interstitial != null)
		{
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitial.setAdListener(new AdListener() {
				@Override
			    public void onAdClosed() {
			      // Proceed to next screen
					resumeOperationAfterInterstitial();
					// After a close, the next ad is requested while fewer than five requests have
					// been counted.
					if (interstitialsessioncounter<5)
						requestNewInterstitial();	// Load next ad
				}
				@Override
				public void onAdLoaded() {
			      // Only an ad for the first request is shown automatically, at start point 0,
			      // which removes the loading screen once the ad closes.
			      if (interstitialsessioncounter == 1)
			    	  displayInterstitial(0);
			    }//AdLoaded
				@Override
				public void onAdFailedToLoad(int errorCode) {
			    	// A failed first load leaves nothing to wait for, so the loading screen is
			    	// cleared here; later failures change nothing.
			    	if (interstitialsessioncounter==1)
			    	{
			    		mSetShowLoadingScreenDialog=false;
			    		dismissLoadingScreen();
			    	}
			    }//AdFailedToLoad
			});
		    if (interstitialsessioncounter == 1)
		    {
		    	mSetShowLoadingScreenDialog=true;
		    	showLoadingScreen();
		    	startLoadingScreenTimeOut();
		    }
			interstitial.loadAd(adRequest);
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// The loading screen is shown again if it was still required when the activity stopped.
		if (mSetShowLoadingScreenDialog)
			showLoadingScreen();
		if (mSetShowCookiesDialog)
			showCookiesDialog();
		else
		{
			doLoadAds();
		}
	}
	
	@Override
	public void onStop()
	{
	    super.onStop();
	    // Dialogs are dismissed on stop so no window is left attached; the static flags keep the
	    // record of what onStart must restore.
	    dismissCookiesDialog();
	    dismissLoadingScreen();
	}
	
	// Interstitial delegate methods
	private void resumeOperationAfterInterstitial()
	{
		// Start point 0 is the first launch and clears the loading screen; start point 1 continues
		// with nothing to do.
		switch(interstitialstartpoint)
		{
		case 0:
	    	mSetShowLoadingScreenDialog=false;
	    	dismissLoadingScreen();
	    	break;
		case 1:
			
	    	break;
		}
	}
	
	private void doLoadBannerAd()
	{
		
		// R.id.ad must be an AdView in the main layout; the lookup runs on every doLoadAds call,
		// so each start requests a new banner.
		mAdView = (AdView) findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}
	
	private void dismissLoadingScreen()
	{
		//Remove loading screen.
		if (mLoadingScreenDialog!=null && mLoadingScreenDialog.isShowing())
		{
			try {
				mLoadingScreenDialog.dismiss();
			}
			catch (IllegalArgumentException  e){}
		}
		// Runs even when no dialog was showing, so every dismissal releases the lock from
		// doLockOrientation by forcing landscape.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	private void showLoadingScreen()
	{
		// Show loading screen
		if (mLoadingScreenDialog==null || !mLoadingScreenDialog.isShowing())
		{
			// Locked before the dialog appears; dismissLoadingScreen later replaces the lock with
			// landscape.
			doLockOrientation();
			mLoadingScreenDialog = new Dialog(VirtualSynthesizer.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			ImageView loadingimage = new ImageView(this);
			loadingimage.setImageResource(R.drawable.loadingscreen);
			RelativeLayout ls = new RelativeLayout(this);
			ls.setGravity(Gravity.CENTER);
			ls.addView(loadingimage);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			mLoadingScreenDialog.setContentView(ls, params);
			OnCancelListener oclistener = new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog) 
				{
			    	// Cancelling clears the flag first so onStart will not bring the screen back
			    	// while the activity finishes.
			    	mSetShowLoadingScreenDialog=false;
			    	dismissLoadingScreen();
			    	doExit();	// If user cancels the loading screen, exit the app.
			    }
			};
			mLoadingScreenDialog.setOnCancelListener(oclistener);
			mLoadingScreenDialog.show();
		}
	}
	
	/**
	 * After 10 s, if the loading screen is still up, raises the request count and removes the
	 * screen.
	 */
	private void startLoadingScreenTimeOut()
	{
		TimerTask timeoutask = new TimerTask() {
			public void run() {
				if (mLoadingScreenDialog!=null && mLoadingScreenDialog.isShowing())
				{
					// Raising the count past 1 stops a late first ad from being shown
					// automatically by onAdLoaded.
					interstitialsessioncounter++;
			    	mSetShowLoadingScreenDialog=false;
			    	dismissLoadingScreen();
				}
			}
		};
		// A new Timer is made per call and fires once.
		new Timer().schedule(timeoutask, 10000L);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes the activity; the event is still passed on to super afterward.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			doExit();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The banner exists only after doLoadAds, so the lifecycle calls guard against null.
		if(mAdView != null)
			mAdView.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mAdView != null)
			mAdView.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mAdView != null)
			mAdView.destroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the layout must be set before initControls finds its views, and
		// initControls must run before initControlSize reads the rows and pads.
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.main);

		// Makes the hardware volume keys adjust the music stream the SoundPool plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		initControls();
		
		initControlSize();
		
		// Both arrays hold one slot per pad, 24 to match the 6-by-4 grid and the bounds checks in
		// onTouchEvent.
		mButtonDown = new boolean[24];
		for (int n = 0; n < mButtonDown.length; n++)
			mButtonDown[n] = false;
		mStream = new int[24];
		for (int n = 0; n < mStream.length; n++)
			mStream[n] = 0;
		// Sample 0 is the default high synth.
		initsoundPool(0);
		
		addOptionalMenuButton();
	}

	/**
	 * Replaces the pool with one that loads the file path from the file browser; looping is reset
	 * so a custom sample plays once.
	 */
	private void initsoundPoolFromSample(String path)
	{
		// SoundPool with two streams: at most two pads sound together, and a third play makes
		// SoundPool stop one of them.
		if(soundPool1 != null)
			soundPool1.release();
		soundPool1 = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		SOUND1 = soundPool1.load(path,0);
		mLoop = 0;
	}
	
	/**
	 * Builds a fresh two-stream pool and loads the sample chosen by index 0..12, the same order as
	 * the sample dialog; any other index loads nothing.
	 */
	private void initsoundPool(int osample)
	{
		if(soundPool1 != null)
			soundPool1.release();
		soundPool1 = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		mLoop = 0;
		if (osample==0)
		{
			// load is asynchronous; play before loading ends returns stream id 0, which stopSound
			// treats as silent.
			SOUND1 = soundPool1.load(this, R.raw.synth_a5, 1);
		}
		else if (osample==1)
		{
			SOUND1 = soundPool1.load(this, R.raw.synth_a4, 1);
		}
		else if (osample==2)
		{
			SOUND1 = soundPool1.load(this, R.raw.eguitar_a5, 1);
		}
		else if (osample==3)
		{
			SOUND1 = soundPool1.load(this, R.raw.guitar_a, 1);
		}
		else if (osample==4)
		{
			SOUND1 = soundPool1.load(this, R.raw.piezo_guitar_a, 1);
		}
		else if (osample==5)
		{
			SOUND1 = soundPool1.load(this, R.raw.ukulele_a, 1);
		}
		else if (osample==6)
		{
			SOUND1 = soundPool1.load(this, R.raw.chimebar_a5, 1);
		}
		else if (osample==7)
		{
			SOUND1 = soundPool1.load(this, R.raw.piano_a, 1);
		}
		else if (osample==8)
		{
			SOUND1 = soundPool1.load(this, R.raw.epiano_a4, 1);
		}
		else if (osample==9)
		{
			SOUND1 = soundPool1.load(this, R.raw.gayageum_a4, 1);
		}
		else if (osample==10)
		{
			SOUND1 = soundPool1.load(this, R.raw.glass_a, 1);
		}
		else if (osample==11)
		{
			SOUND1 = soundPool1.load(this, R.raw.flute_a, 1);
		}
		else if (osample==12)
		{
			SOUND1 = soundPool1.load(this, R.raw.synth_sustain_a5, 1);
			// Only this sample loops, so its note lasts until touchUp stops the stream.
			mLoop = -1;
		}
	}

	private void showSetSampleDialog() {
		DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Items 0..12 map straight to initsoundPool indices; item 13, Custom..., opens the
				// file browser.
				if (arg1 == 13)
					openFileBrowserDialog();
				else
					initsoundPool(arg1);
			}
		};
		
		String[] items = {"E-Synth high(default)", "E-Synth low", "E-Guitar", "Acoustic Guitar", "Guitar Piezo", "Cheap Ukulele", "Chime Bar", "Piano", "E-Piano", "Gayageum", "Glass", "Flute", "E-Synth sustain", "Custom..."};
		new AlertDialog.Builder(this)
		.setItems(items, selectListener)
		.show();
	}
	
	/**
	 * Same pitch mapping as playSound, but keeps one stream in mStream1 rather than one per pad.
	 */
	private static void playSound1(int obutton)
	{
		float rate = 1;
		
		// Above pad 12 each step multiplies the rate by about 1.0595, below it by about 0.9439;
		// pad 12 plays at 1.0, pad 0 at about 0.5, pad 23 at about 1.89.
		if (obutton > 12)
			rate = (float)(1.0 * Math.pow(1+mMagicPercent, (obutton - 12)));
		else if (obutton >= 0)
			rate = (float)(1.0 * Math.pow(1/(1+mMagicPercent), (12 - obutton)));
		mStream1 = soundPool1.play(SOUND1, 1, 1, 1, mLoop, rate);
	}
	
	/**
	 * Rate from the pad index, as in playSound1; e.g. pad 14 gives 1.0595^2, about 1.12. The
	 * stream id is stored so touchUp can stop that pad alone.
	 */
	private static void playSound(int obutton)
	{
		float rate = 1;
		
		if (obutton > 12)
			rate = (float)(1.0 * Math.pow(1+mMagicPercent, (obutton - 12)));
		else if (obutton >= 0)
			rate = (float)(1.0 * Math.pow(1/(1+mMagicPercent), (12 - obutton)));
		// Volume 1 on both channels and priority 1; mLoop decides whether the note repeats.
		mStream[obutton] = soundPool1.play(SOUND1, 1, 1, 1, mLoop, rate);
	}
	
	private static void stopSound1()
	{
		if (mStream1 > 0)
		{
			soundPool1.stop(mStream1);
			mStream1 = 0;
		}
	}
	
	private static void stopSound(int obutton)
	{
		// A stored 0 means no stream, so stopping a silent pad does nothing.
		if (mStream[obutton] > 0)
		{
			soundPool1.stop(mStream[obutton]);
			mStream[obutton] = 0;
		}
	}
	
	/**
	 * The butan drawable must be an AnimationDrawable or the cast fails; stop before start
	 * restarts it from the first frame, since start alone does nothing on a running animation.
	 */
	private static void startButAn(int obutton)
	{
		mLayout[obutton].setBackgroundResource(R.drawable.butan);
		AnimationDrawable ad = (AnimationDrawable) mLayout[obutton].getBackground(); 
		ad.stop();
		ad.start();
	}
	
	private static void touchDown(int obutton)
	{
		if (mButtonDown[obutton] == false)
		{
			// White marks the pad as held.
			mLayout[obutton].setBackgroundColor(Color.WHITE);
			mButtonDown[obutton] = true;
			playSound(obutton);
		}
	}

	private static void touchUp(int obutton)
	{
		if (mButtonDown[obutton] == true)
		{
			mButtonDown[obutton] = false;
			stopSound(obutton);
			// Black is set just before the release animation starts over it.
			mLayout[obutton].setBackgroundColor(Color.BLACK);
			startButAn(obutton);
		}
	}
	
	/**
	 * Releases every held pad and stops every stream, even streams on pads not marked down.
	 */
	private static void touchUpAll()
	{
		for (int n = 0; n < mButtonDown.length; n++)
		{
			if (mButtonDown[n] == true)
			{
				mButtonDown[n] = false;
				mLayout[n].setBackgroundColor(Color.BLACK);
				startButAn(n);
			}
			stopSound(n);
		}
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// Lifting the last finger or losing the gesture releases all pads, so no note keeps
		// sounding.
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE ||
			event.getAction() == MotionEvent.ACTION_UP ||
			event.getAction() == MotionEvent.ACTION_CANCEL) {
			touchUpAll();
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// For each finger, compares its first historical cell, its current cell and every cell
			// in the batch history.
			try {
			int pointerindex;
			for (pointerindex = 0; pointerindex < event.getPointerCount(); pointerindex++)
			{
				int n;
				int xpos;
				int ypos;
				// First, get the position that the finger originally touched
				int xposold = (int)(event.getHistoricalX(pointerindex, 0) / mButtonSizeX);
				int yposold = (int)((event.getHistoricalY(pointerindex, 0) - mAdSizeY) / mButtonSizeY);
				// Six columns per row: for pads 200x175 and a 100 px ad row, a touch at (450, 500)
				// gives column 2, row 2, index 14.
				int iold = (yposold * 6 + xposold);
				int xposnew = (int)(event.getX(pointerindex) / mButtonSizeX);
				int yposnew = (int)((event.getY(pointerindex) - mAdSizeY) / mButtonSizeY);
				int inew = (yposnew * 6 + xposnew);
				n=0;
				while (n < event.getHistorySize())
				{
					// Get the historical position that the finger moved to
					xpos = (int)(event.getHistoricalX(pointerindex, n) / mButtonSizeX);
					ypos = (int)((event.getHistoricalY(pointerindex, n) - mAdSizeY) / mButtonSizeY);
					int i = (ypos * 6 + xpos);
					// Release every button the finger passed over that is not the current one
					if ((i != inew) && i >= 0 && i < 24)
						touchUp(i);
					n++;
				}
				// Handle the current finger position
				if ((inew != iold) && inew >= 0 && inew < 24)
					touchDown(inew);
			}
			}
			catch (IllegalArgumentException e){} // ignored
		}
		else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int xpos = (int)(event.getX() / mButtonSizeX);
			int ypos = (int)((event.getY() - mAdSizeY) / mButtonSizeY);
			int i = (ypos * 6 + xpos);
			if (i >= 0 && i < 24)
				touchDown(i);
		}
		else if (event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
			int xpos = (int)(event.getX(0) / mButtonSizeX);
			int ypos = (int)((event.getY(0) - mAdSizeY) / mButtonSizeY);
			int i = (ypos * 6 + xpos);
			if (i >= 0 && i < 24)
				touchDown(i);
		}
		else if (event.getAction() == MotionEvent.ACTION_POINTER_UP) {
			int xpos = (int)(event.getX(0) / mButtonSizeX);
			int ypos = (int)((event.getY(0) - mAdSizeY) / mButtonSizeY);
			int i = (ypos * 6 + xpos);
			if (i >= 0 && i < 24)
				touchUp(i);
		}
		else if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
			int xpos = (int)(event.getX(1) / mButtonSizeX);
			int ypos = (int)((event.getY(1) - mAdSizeY) / mButtonSizeY);
			int i = (ypos * 6 + xpos);
			if (i >= 0 && i < 24)
				touchDown(i);
		}
		else if (event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
			int xpos = (int)(event.getX(1) / mButtonSizeX);
			int ypos = (int)((event.getY(1) - mAdSizeY) / mButtonSizeY);
			int i = (ypos * 6 + xpos);
			if (i >= 0 && i < 24)
				touchUp(i);
		}
		// Always true, so every touch is consumed by this activity.
		return true;
	}

	private void initControlSize() {
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Uses the height declared in the ad row's layout params, so it must be a fixed pixel size
		// and not MATCH_PARENT (-1) or WRAP_CONTENT (-2).
		mAdSizeY = mLayoutAd.getLayoutParams().height;
		
		mDisplaySizeX = display.getWidth();
		mDisplaySizeY = display.getHeight()-mAdSizeY;
		// For a 1280x800 display and a 100 px ad row: 700 px remain, pads are 213x175, and the 2
		// px left over in width is unused.
		int x = mDisplaySizeX / 6;
		int y = mDisplaySizeY / 4;
		mButtonSizeX = x;
		mButtonSizeY = y;
		
		android.view.ViewGroup.LayoutParams params1 = mLayoutRow1.getLayoutParams();
		params1.height = y;
		mLayoutRow1.setLayoutParams(params1);
		android.view.ViewGroup.LayoutParams params2 = mLayoutRow2.getLayoutParams();
		params2.height = y;
		mLayoutRow2.setLayoutParams(params2);
		android.view.ViewGroup.LayoutParams params3 = mLayoutRow3.getLayoutParams();
		params3.height = y;
		mLayoutRow3.setLayoutParams(params3);
		android.view.ViewGroup.LayoutParams params4 = mLayoutRow4.getLayoutParams();
		params4.height = y;
		mLayoutRow4.setLayoutParams(params4);
		
		// Every pad gets the same size so that dividing a touch position by the pad size finds its
		// cell.
		for(int i = 0; i < 24; i++) {
			android.view.ViewGroup.LayoutParams paramsi = mLayout[i].getLayoutParams();
			paramsi.width = x;
			paramsi.height = y;
			mLayout[i].setLayoutParams(paramsi);
		}
	}
	
	private void initControls() {
		mLayoutRow1 = (LinearLayout)findViewById(R.id.LinearLayout91);
		mLayoutRow2 = (LinearLayout)findViewById(R.id.LinearLayout92);
		mLayoutRow3 = (LinearLayout)findViewById(R.id.LinearLayout93);
		mLayoutRow4 = (LinearLayout)findViewById(R.id.LinearLayout94);
		mLayoutAd = (LinearLayout)findViewById(R.id.LinearLayoutAd);
		// Arrays are filled in row-major order; pad n pairs ImageButton and LinearLayout ids
		// numbered n+1.
		mButton = new ImageButton[24];
		mLayout = new LinearLayout[24];
		mButton[0] = (ImageButton)findViewById(R.id.ImageButton01);
		mLayout[0] = (LinearLayout)findViewById(R.id.LinearLayout01);
		mButton[1] = (ImageButton)findViewById(R.id.ImageButton02);
		mLayout[1] = (LinearLayout)findViewById(R.id.LinearLayout02);
		mButton[2] = (ImageButton)findViewById(R.id.ImageButton03);
		mLayout[2] = (LinearLayout)findViewById(R.id.LinearLayout03);
		mButton[3] = (ImageButton)findViewById(R.id.ImageButton04);
		mLayout[3] = (LinearLayout)findViewById(R.id.LinearLayout04);
		mButton[4] = (ImageButton)findViewById(R.id.ImageButton05);
		mLayout[4] = (LinearLayout)findViewById(R.id.LinearLayout05);
		mButton[5] = (ImageButton)findViewById(R.id.ImageButton06);
		mLayout[5] = (LinearLayout)findViewById(R.id.LinearLayout06);
		mButton[6] = (ImageButton)findViewById(R.id.ImageButton07);
		mLayout[6] = (LinearLayout)findViewById(R.id.LinearLayout07);
		mButton[7] = (ImageButton)findViewById(R.id.ImageButton08);
		mLayout[7] = (LinearLayout)findViewById(R.id.LinearLayout08);
		mButton[8] = (ImageButton)findViewById(R.id.ImageButton09);
		mLayout[8] = (LinearLayout)findViewById(R.id.LinearLayout09);
		mButton[9] = (ImageButton)findViewById(R.id.ImageButton10);
		mLayout[9] = (LinearLayout)findViewById(R.id.LinearLayout10);
		mButton[10] = (ImageButton)findViewById(R.id.ImageButton11);
		mLayout[10] = (LinearLayout)findViewById(R.id.LinearLayout11);
		mButton[11] = (ImageButton)findViewById(R.id.ImageButton12);
		mLayout[11] = (LinearLayout)findViewById(R.id.LinearLayout12);
		mButton[12] = (ImageButton)findViewById(R.id.ImageButton13);
		mLayout[12] = (LinearLayout)findViewById(R.id.LinearLayout13);
		mButton[13] = (ImageButton)findViewById(R.id.ImageButton14);
		mLayout[13] = (LinearLayout)findViewById(R.id.LinearLayout14);
		mButton[14] = (ImageButton)findViewById(R.id.ImageButton15);
		mLayout[14] = (LinearLayout)findViewById(R.id.LinearLayout15);
		mButton[15] = (ImageButton)findViewById(R.id.ImageButton16);
		mLayout[15] = (LinearLayout)findViewById(R.id.LinearLayout16);
		mButton[16] = (ImageButton)findViewById(R.id.ImageButton17);
		mLayout[16] = (LinearLayout)findViewById(R.id.LinearLayout17);
		mButton[17] = (ImageButton)findViewById(R.id.ImageButton18);
		mLayout[17] = (LinearLayout)findViewById(R.id.LinearLayout18);
		mButton[18] = (ImageButton)findViewById(R.id.ImageButton19);
		mLayout[18] = (LinearLayout)findViewById(R.id.LinearLayout19);
		mButton[19] = (ImageButton)findViewById(R.id.ImageButton20);
		mLayout[19] = (LinearLayout)findViewById(R.id.LinearLayout20);
		mButton[20] = (ImageButton)findViewById(R.id.ImageButton21);
		mLayout[20] = (LinearLayout)findViewById(R.id.LinearLayout21);
		mButton[21] = (ImageButton)findViewById(R.id.ImageButton22);
		mLayout[21] = (LinearLayout)findViewById(R.id.LinearLayout22);
		mButton[22] = (ImageButton)findViewById(R.id.ImageButton23);
		mLayout[22] = (LinearLayout)findViewById(R.id.LinearLayout23);
		mButton[23] = (ImageButton)findViewById(R.id.ImageButton24);
		mLayout[23] = (LinearLayout)findViewById(R.id.LinearLayout24);
	}
	
	/**
	 * Finishes only this activity.
	 */
	private void doExit() {			
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Items are keyed by MENU_ ids so onOptionsItemSelected can tell them apart.
		menu.add(0, MENU_SETSAMPLE, 0, "Load Sample").setIcon(R.drawable.miselecttab);
		menu.add(0, MENU_ABOUT, 0, "About").setIcon(R.drawable.miabout);
		menu.add(0, MENU_EXIT, 0, "Exit").setIcon(R.drawable.miexit);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EXIT:
			doExit();
			return true;
		case MENU_SETSAMPLE:
			showSetSampleDialog();
			return true;
		case MENU_ABOUT:
			showAbout();
			return true;
		}
		// Unmatched items return false so the platform can handle them.
		return false;
	}

	private void openFileBrowserDialog() {
		Intent intent = new Intent();
		// Explicit component VSFileBrowser in this package; request code 1 is what
		// onActivityResult checks.
		intent.setClassName(
				"ix.com.android.VirtualSynthesizer",
				"ix.com.android.VirtualSynthesizer.VSFileBrowser");
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String path="";
		
		switch(requestCode) {
		case (1): {
			// Any result other than 0, RESULT_CANCELED, is accepted, and the intent's data string
			// is passed to SoundPool as the file path.
			if (resultCode!=RESULT_CANCELED) {
				path=data.getDataString();
				
				initsoundPoolFromSample(path);
			}
			break;
		}
		}
	}
	
	public void showAbout(){
		try {
			DialogInterface.OnClickListener okButtonListener = new  
					DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface arg0, int arg1) {  
					// nothing to do since it closes by default when pressing the Close button
				}  
			};
			// getText must return a Spanned or the cast throws; the HTML round trip rebuilds the
			// styling, and any exception just prints a stack trace with no dialog shown.
			String resultsText = Html.toHtml((Spanned) this.getResources().getText(R.string.about));
			Spanned styledResults = Html.fromHtml(resultsText);
			AlertDialog infoDialog = new AlertDialog.Builder(this).create();
			// Volume keys keep changing music volume while the dialog has focus.
			infoDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			infoDialog.setTitle("About");
			infoDialog.setMessage(styledResults);
			infoDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Close", okButtonListener);
			infoDialog.show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
