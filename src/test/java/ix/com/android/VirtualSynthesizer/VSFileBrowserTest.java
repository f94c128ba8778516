/*
 * Drives the file browser activity over real files written under the app's directory. Static
 * helpers create files of a given size, wipe directory trees, read a list row's icon name and two
 * texts through the adapter, and click rows with the main looper drained afterwards. One test
 * walks up and down directories and picks a file. Another sends that pick back into the main
 * activity and plays it on a pad, using VirtualSynthesizerTest's helpers. The last checks the sort
 * order of entries.
 */
package ix.com.android.VirtualSynthesizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class VSFileBrowserTest
{
	/**
	 * The file is overwritten with aBytes zero bytes, so its length is exactly aBytes; for
	 * example, 1572864 bytes is shown as 1.500MB.
	 */
	static File file(String aName, int aBytes) throws Exception
	{
		new File(VirtualSynthesizer.VS_DIRECTORY).mkdirs();
		File file = new File(VirtualSynthesizer.VS_DIRECTORY, aName);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(new byte[aBytes]);
		}
		return file;
	}

	/**
	 * Children are deleted first because File.delete fails on a non-empty directory; listFiles
	 * returns null for a plain file or a missing path, which ends the recursion.
	 */
	static void delete(File aFile)
	{
		File[] children = aFile.listFiles();
		for (int n = 0; children != null && n < children.length; n++)
		{
			delete(children[n]);
		}
		aFile.delete();
	}

	/**
	 * A fresh row view is built through the adapter, so rows not on screen can be read. The result
	 * holds the icon's resource entry name, the name text and the detail text, in that order.
	 */
	static String[] row(ListView aList, int aPosition)
	{
		View row = aList.getAdapter().getView(aPosition, null, aList);
		int icon = shadowOf(((ImageView) row.findViewById(R.id.ImageView01)).getDrawable()).getCreatedFromResId();
		return new String[] {
				aList.getContext().getResources().getResourceEntryName(icon),
				((TextView) row.findViewById(R.id.TextView01)).getText().toString(),
				((TextView) row.findViewById(R.id.TextView02)).getText().toString() };
	}

	/**
	 * The item click listener gets the row view, with the position also passed as the id. Idling
	 * then runs whatever the click posted, such as a dialog or a new listing.
	 */
	static void click(ListView aList, int aPosition)
	{
		aList.performItemClick(aList.getAdapter().getView(aPosition, null, aList), aPosition, aPosition);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browserListsRingtonesOpensDirectoriesAndReturnsAPickedFile() throws Exception
	{
		// Wiping the media tree makes the first listing hold only the ".." row, which the count of
		// 1 checks.
		File media = new File(VirtualSynthesizer.VS_MEDIA_DIRECTORY);
		delete(media);
		media.getParentFile().mkdirs();
		ActivityController<VSFileBrowser> controller = Robolectric.buildActivity(VSFileBrowser.class).setup();
		VSFileBrowser browser = controller.get();
		ListView list = (ListView) browser.findViewById(R.id.ListView91);
		assertEquals(new File(VirtualSynthesizer.VS_DIRECTORY).getAbsolutePath() + " - Virtual Synthesizer", browser.getTitle().toString());
		assertEquals(1, list.getAdapter().getCount());

		// ".." goes up to audio/, and ringtones/ opens again with what is there now.
		new File(VirtualSynthesizer.VS_DIRECTORY, "loops").mkdir();
		// 1572864 = 1.5 × 1024 × 1024, which row 3 shows as a yyyy-mm-dd date followed by 1.500MB.
		File wav = file("b.wav", 1572864);
		file("a.pcm", 2);
		file("c.txt", 2);
		file("d.mp3", 1);
		// Row 0 is ".."; clicking it lists the parent, where ringtones is row 1.
		click(list, 0);
		assertTrue(browser.getTitle().toString().endsWith("/media/audio - Virtual Synthesizer"));
		assertEquals("ringtones", row(list, 1)[1]);
		click(list, 1);
		// There are six rows: "..", then the loops directory with <DIR> as its detail, then the
		// four files by name. The icon follows the extension: mic for .pcm, audio for .wav and
		// .mp3, and the plain file icon for .txt.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("filelistdir ..", row(list, 0)[0] + " " + row(list, 0)[1]);
		assertEquals("filelistdir loops <DIR>", String.join(" ", row(list, 1)));
		assertEquals("filelistfilemic a.pcm", row(list, 2)[0] + " " + row(list, 2)[1]);
		assertEquals("filelistfileaudio b.wav", row(list, 3)[0] + " " + row(list, 3)[1]);
		assertTrue(row(list, 3)[2].matches("\\d{4}-\\d\\d-\\d\\d 1\\.500MB"));
		assertEquals("filelistfile c.txt", row(list, 4)[0] + " " + row(list, 4)[1]);
		assertEquals("filelistfileaudio d.mp3", row(list, 5)[0] + " " + row(list, 5)[1]);

		// A 1-byte file opens no dialog; a larger one asks, Cancel stays, OK returns its path.
		click(list, 5);
		// Still null because no alert dialog has been shown in this test yet.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		click(list, 3);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Open File ?\nb.wav", shadowOf(ask).getMessage().toString());
		// The negative button only dismisses the dialog, so the row is clicked again to get a new
		// one before pressing OK.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(browser.isFinishing());
		click(list, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		// The picked file reaches the caller as the result intent's data string, holding its
		// absolute path.
		assertEquals(wav.getAbsolutePath(), shadowOf(browser).getResultIntent().getDataString());

		// setup() left the browser resumed, which assertBannerFollows needs; it ends by destroying
		// the activity.
		VirtualSynthesizerTest.assertBannerFollows(controller);
	}

	@Test
	public void aCustomSamplePickedInTheBrowserPlaysOnThePads() throws Exception
	{
		// Only custom.wav is then in the app's directory, so it is row 1, right after "..".
		delete(new File(VirtualSynthesizer.VS_MEDIA_DIRECTORY));
		File wav = file("custom.wav", 100);
		// A new instance is used for its helpers, and newProcess is called by hand because @Before
		// runs only for the test class actually running.
		VirtualSynthesizerTest main = new VirtualSynthesizerTest();
		main.newProcess();
		VirtualSynthesizer activity = main.start(true);
		// Menu.FIRST + 1 opens the sample list; item 13, the last of its 14, starts the browser
		// for a result.
		shadowOf(activity).clickMenuItem(android.view.Menu.FIRST + 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(13);
		ShadowActivity.IntentForResult browse = shadowOf(activity).getNextStartedActivityForResult();

		// The browser is built from the exact intent the main activity started. receiveResult then
		// delivers its result code and intent to the main activity for that request.
		VSFileBrowser browser = Robolectric.buildActivity(VSFileBrowser.class, new Intent(browse.intent)).setup().get();
		ListView list = (ListView) browser.findViewById(R.id.ListView91);
		click(list, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent result = shadowOf(browser).getResultIntent();
		shadowOf(activity).receiveResult(browse.intent, shadowOf(browser).getResultCode(), result);

		activity.dispatchTouchEvent(VirtualSynthesizerTest.touch(MotionEvent.ACTION_DOWN, 12));
		// loop 0 means the custom sample plays once, unlike the sustain sample, which plays with
		// loop -1.
		assertEquals(0, VirtualSynthesizerTest.pool().getPathPlaybacks(wav.getAbsolutePath()).get(0).loop);
	}

	@Test
	public void entriesSortDirectoriesFirstThenByCharacters()
	{
		List<VSDirString> entries = new ArrayList<VSDirString>();
		String[] names = {"/b.wav", "/zdir", "..", "/abc", "/a.wav", "/adir", "/ab"};
		for (String name : names)
		{
			VSDirString entry = new VSDirString(name);
			// Only names ending in "dir", plus "..", are flagged as directories.
			entry.setIsDirectory(name.endsWith("dir") || name.equals(".."));
			entries.add(entry);
		}
		Collections.sort(entries);
		// Directories come first, then files in plain character order: "/a.wav" precedes "/ab"
		// because '.' sorts before 'b'.
		String[] sorted = {"..", "/adir", "/zdir", "/a.wav", "/ab", "/abc", "/b.wav"};
		for (int n = 0; n < sorted.length; n++)
		{
			assertEquals(sorted[n], entries.get(n).getRealString());
		}
	}
}
