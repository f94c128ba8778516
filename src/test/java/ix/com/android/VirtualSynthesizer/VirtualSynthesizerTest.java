package ix.com.android.VirtualSynthesizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen on a landscape 800x480 screen: the ad row is 50 px high, so each pad is
 * 133x107 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class VirtualSynthesizerTest
{
	/**
	 * build() replaces this controller, so after a second start in one test it drives the newer
	 * activity.
	 */
	private ActivityController<VirtualSynthesizer> controller;

	/** The app keeps its dialog flags in statics: a test starts as a new process would. */
	@Before
	public void newProcess() throws Exception
	{
		// The fields are private statics of the activity, set by reflection; if one is renamed,
		// getDeclaredField throws NoSuchFieldException and every test fails during setup.
		setStatic("mSetShowCookiesDialog", true);
		setStatic("mSetShowLoadingScreenDialog", false);
	}

	static void setStatic(String aName, Object aValue) throws Exception
	{
		// The field is static, so get and set take null as the instance.
		Field field = VirtualSynthesizer.class.getDeclaredField(aName);
		field.setAccessible(true);
		field.set(null, aValue);
	}

	static Object getStatic(String aName) throws Exception
	{
		Field field = VirtualSynthesizer.class.getDeclaredField(aName);
		field.setAccessible(true);
		return field.get(null);
	}

	/** Builds the app; with aAccepted, as a later start after the consent was given. */
	ActivityController<VirtualSynthesizer> build(boolean aAccepted)
	{
		controller = Robolectric.buildActivity(VirtualSynthesizer.class);
		// The consent flag is written before create, so onCreate reads it; commit writes
		// synchronously, so the value is stored before setup runs.
		controller.get().getSharedPreferences("localPreferences", Activity.MODE_PRIVATE).edit()
				.putBoolean("areCookiesAccepted", aAccepted).commit();
		return controller;
	}

	VirtualSynthesizer start(boolean aAccepted)
	{
		// Idling runs work posted during create to resume, so the activity is settled when it is
		// returned.
		build(aAccepted).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	static ShadowSoundPool pool() throws Exception
	{
		// The pool is the activity's static soundPool1; its shadow records every play call with
		// rate and loop, which tests query by resource or path.
		return shadowOf((SoundPool) getStatic("soundPool1"));
	}

	/**
	 * Pads are numbered row-major, six to a row. Pointer n touches pad aPads[n], 60 px into its
	 * 133 px column and 50 px below the top of its 107 px row, with rows starting below the 50 px
	 * ad row. For example, pad 12 gives x = 60, y = 50 + 2×107 + 50 = 314; pad 23 gives x = 725, y
	 * = 421.
	 */
	static MotionEvent touch(int aAction, int... aPads)
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[aPads.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[aPads.length];
		for (int n = 0; n < aPads.length; n++)
		{
			properties[n] = new MotionEvent.PointerProperties();
			properties[n].id = n;
			coords[n] = new MotionEvent.PointerCoords();
			coords[n].x = (aPads[n] % 6) * 133 + 60;
			coords[n].y = 50 + (aPads[n] / 6) * 107 + 50;
		}
		long now = SystemClock.uptimeMillis();
		// The arguments after coords are metaState 0, buttonState 0, x and y precision 1, deviceId
		// 0, edgeFlags 0, source 0 and flags 0; down time and event time are the same instant.
		return MotionEvent.obtain(now, now, aAction, aPads.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static int padColor(int aPad)
	{
		// The cast throws if the pad shows an AnimationDrawable, as a released pad does, so only
		// pads expected to hold a plain colour are read.
		return ((ColorDrawable) VirtualSynthesizer.mLayout[aPad].getBackground()).getColor();
	}

	@Test
	public void startSizesThePadsUnderTheAdRowAndLoadsTheDefaultSample() throws Exception
	{
		VirtualSynthesizer activity = start(true);

		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
		assertEquals(50, activity.findViewById(R.id.LinearLayoutAd).getHeight());
		// There are 24 pads in 4 rows of 6: 6 × 133 = 798 of 800 px wide, and 50 + 4 × 107 = 478
		// of 480 px high.
		for (int n = 0; n < 24; n++)
		{
			LinearLayout pad = VirtualSynthesizer.mLayout[n];
			assertEquals(133, pad.getWidth());
			assertEquals(107, pad.getHeight());
			int[] where = new int[2];
			pad.getLocationInWindow(where);
			assertEquals((n % 6) * 133, where[0]);
			assertEquals(50 + (n / 6) * 107, where[1]);
		}
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 12));
		assertTrue(pool().wasResourcePlayed(R.raw.synth_a5));
	}

	@Test
	public void consentIsAskedOverTheLoadingScreenOnTheFirstStart() throws Exception
	{
		// Without consent two dialogs show, the loading screen first and the consent alert over
		// it; the banner stays "new" because loadAd is not called before consent.
		VirtualSynthesizer activity = start(false);
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertEquals(2, shown.size());
		Dialog loading = shown.get(0);
		AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(loading.isShowing() && consent.isShowing());
		assertEquals("Cookies and Device IDs", shadowOf(consent).getTitle().toString());
		assertEquals("new", ((AdView) activity.findViewById(R.id.ad)).getState());

		// onStop dismisses both, onStart shows again what is still owed.
		controller.pause().stop();
		assertFalse(loading.isShowing() || consent.isShowing());
		controller.start();
		// The latest alert is looked up again rather than reusing consent, so the check holds
		// whether the old dialog is reshown or a new one is built.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Accepting stores the flag, loads the banner and leaves every dialog ever shown
		// dismissed, including the loading screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSharedPreferences("localPreferences", Activity.MODE_PRIVATE).getBoolean("areCookiesAccepted", false));
		assertEquals("loaded", ((AdView) activity.findViewById(R.id.ad)).getState());
		for (Dialog dialog : ShadowDialog.getShownDialogs())
		{
			assertFalse(dialog.isShowing());
		}
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void exitOrCancelOfTheConsentFinishesTheApp() throws Exception
	{
		// Any orientation other than unspecified passes here.
		assertTrue(start(false).getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());

		// Each case starts over with newProcess because the dialog flags live in statics and would
		// carry over from the previous start.
		newProcess();
		start(false);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());

		newProcess();
		start(false);
		((Dialog) getStatic("mLoadingScreenDialog")).cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void padsPlayAtTheirPitchAndReleaseOnSlideSecondFingerAndLift() throws Exception
	{
		VirtualSynthesizer activity = start(true);
		ShadowSoundPool pool = pool();

		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 12));
		assertEquals(Color.WHITE, padColor(12));

		// Slide from pad 12 to pad 13: the history holds pad 12, the current position pad 13.
		MotionEvent slide = touch(MotionEvent.ACTION_MOVE, 12);
		MotionEvent to13 = touch(MotionEvent.ACTION_MOVE, 13);
		// addBatch takes one pointer's x and y, which matches this single-pointer event.
		slide.addBatch(SystemClock.uptimeMillis(), to13.getX(), to13.getY(), 1, 1, 0);
		activity.dispatchTouchEvent(slide);
		// A released pad shows an AnimationDrawable instead of plain white.
		assertTrue(VirtualSynthesizer.mLayout[12].getBackground() instanceof AnimationDrawable);
		assertEquals(Color.WHITE, padColor(13));

		// POINTER_2_DOWN presses the second listed pad while pad 13 stays held; the matching
		// POINTER_2_UP then releases pad 0.
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_2_DOWN, 13, 0));
		assertEquals(Color.WHITE, padColor(0));
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_2_UP, 13, 0));
		assertTrue(VirtualSynthesizer.mLayout[0].getBackground() instanceof AnimationDrawable);
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_2_DOWN, 13, 23));

		List<ShadowSoundPool.Playback> played = pool.getResourcePlaybacks(R.raw.synth_a5);
		assertEquals(4, played.size());
		assertEquals(1.0f, played.get(0).rate, 0.001f);
		// Rates follow 2^((pad - 12) / 12): pad 12 plays at 1.0, pad 13 at 2^(1/12), pad 0 at
		// 2^(-1) = 0.5 and pad 23 at 2^(11/12).
		assertEquals(Math.pow(2, 1 / 12.0), played.get(1).rate, 0.001);
		assertEquals(0.5, played.get(2).rate, 0.001);
		assertEquals(Math.pow(2, 11 / 12.0), played.get(3).rate, 0.001);
		// loop 0 means the default sample plays once.
		assertEquals(0, played.get(0).loop);

		// A single ACTION_UP releases every held pad: all 24 entries of mStream become 0 and both
		// pad 13 and pad 23 switch to an AnimationDrawable.
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 13));
		for (int n = 0; n < 24; n++)
		{
			assertEquals(0, ((int[]) getStatic("mStream"))[n]);
		}
		assertTrue(VirtualSynthesizer.mLayout[13].getBackground() instanceof AnimationDrawable);
		assertTrue(VirtualSynthesizer.mLayout[23].getBackground() instanceof AnimationDrawable);
	}

	@Test
	public void loadSampleLoadsABundledSampleOrOpensTheFileBrowser() throws Exception
	{
		VirtualSynthesizer activity = start(true);
		Menu menu = new RoboMenu(activity);
		// onPrepareOptionsMenu fills the menu directly, so no menu key or button is needed.
		activity.onPrepareOptionsMenu(menu);
		assertEquals(3, menu.size());
		String[] titles = {"Load Sample", "About", "Exit"};
		for (int n = 0; n < 3; n++)
		{
			assertEquals(titles[n], menu.getItem(n).getTitle().toString());
			assertNotNull(menu.getItem(n).getIcon());
		}

		shadowOf(activity).clickMenuItem(menu.getItem(0).getItemId());
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Item 12 picks the sustain sample, which plays with loop -1 (endless); item 13, the last,
		// starts the browser with request code 1.
		assertEquals(14, list.getItems().length);
		list.clickOnItem(12);
		activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 12));
		assertEquals(-1, pool().getResourcePlaybacks(R.raw.synth_sustain_a5).get(0).loop);

		shadowOf(activity).clickMenuItem(menu.getItem(0).getItemId());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(13);
		ShadowActivity.IntentForResult browse = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(VSFileBrowser.class.getName(), browse.intent.getComponent().getClassName());
		assertEquals(1, browse.requestCode);
	}

	@Test
	public void aboutShowsTheStyledText()
	{
		VirtualSynthesizer activity = start(true);
		shadowOf(activity).clickMenuItem(Menu.FIRST + 2);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals("About", shadowOf(about).getTitle().toString());
		Spanned text = (Spanned) shadowOf(about).getMessage();
		// At least one StyleSpan shows that the text keeps its styling rather than arriving as
		// plain text.
		assertTrue(text.getSpans(0, text.length(), StyleSpan.class).length > 0);
		assertEquals("Close", about.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void exitAndBackFinishTheActivity()
	{
		// Menu.FIRST is the Exit item.
		shadowOf(start(true)).clickMenuItem(Menu.FIRST);
		assertTrue(controller.get().isFinishing());

		// start builds a new controller, and a back key down on its activity is enough to finish
		// it.
		start(true).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void bannerFollowsPauseResumeAndDestroy()
	{
		// The activity is created and started but not resumed, so the banner is "loaded" and, with
		// consent given, no dialog is shown.
		AdView ad = (AdView) build(true).create().start().get().findViewById(R.id.ad);
		assertEquals("loaded", ad.getState());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		controller.resume();
		assertBannerFollows(controller);
	}

	/** Pause, resume and destroy of a resumed screen reach its banner. */
	static void assertBannerFollows(ActivityController<? extends Activity> aController)
	{
		// getState reports the last call made on the AdView. destroy is reached after pause and
		// stop, following the lifecycle order, and leaves the activity destroyed for the caller.
		AdView ad = (AdView) aController.get().findViewById(R.id.ad);
		assertEquals("resumed", ad.getState());
		aController.pause();
		assertEquals("paused", ad.getState());
		aController.resume();
		assertEquals("resumed", ad.getState());
		aController.pause().stop().destroy();
		assertEquals("destroyed", ad.getState());
	}

	@Test
	public void withoutAMenuKeyATopRightButtonOpensTheOptionsMenu()
	{
		// Without a permanent menu key, the activity's button is found as the first child of the
		// content view's last child. It sits at the top (y 0) with its right edge at 800 px.
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
		VirtualSynthesizer activity = start(true);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		Button button = (Button) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
		int[] where = new int[2];
		button.getLocationInWindow(where);
		assertEquals(800, where[0] + button.getWidth());
		assertEquals(0, where[1]);

		button.performClick();
		// Idling runs the button's work, after which the options menu holds its 3 items.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, shadowOf(activity).getOptionsMenu().size());
	}
}
