/*
 * The README's start command: it starts the manifest's launcher activity the way
 * Android does, through create, start and resume, on a landscape phone-sized screen, and writes
 * PNG pictures of the activity's window and of each dialog shown over it under target/.
 */
package ix.com.android.VirtualSynthesizer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers give an 800x480 dp landscape screen, and NATIVE graphics mode makes View.draw
 * render real pixels into the bitmap, so the saved pictures show the laid-out screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		// The package manager builds this intent from the manifest's launcher entry; its component
		// names the activity class, which is loaded by name and checked to be an Activity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start, postCreate, resume and visible in that order; idling the
		// main looper then runs any work posted during startup before pictures are taken.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		picture(activity.getWindow().getDecorView(), "start-window.png");
		// The shown-dialogs list keeps dialogs that were later dismissed, so only those still
		// showing are drawn; the number in the file name is the list position, so file names can
		// skip numbers.
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int n = 0; n < dialogs.size(); n++)
		{
			if (dialogs.get(n).isShowing())
			{
				picture(dialogs.get(n).getWindow().getDecorView(), "start-dialog" + n + ".png");
			}
		}
	}

	private static void picture(View aView, String aName) throws Exception
	{
		// The bitmap takes the view's laid-out size; a view of zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(aView.getWidth(), aView.getHeight(), Bitmap.Config.ARGB_8888);
		aView.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist or FileOutputStream throws.
		File file = new File("target", aName);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file.getAbsolutePath());
	}
}
