/*
 * Finds the launcher activity through the package manager instead of a fixed class name, drives it
 * to resumed and visible, then reads its decor view twice. The first pass walks the tree to print
 * texts, and the second draws the view into a bitmap of the window's laid-out size. Native
 * graphics mode makes that draw produce real pixels.
 */
package com.drasarex.tana.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts Tana in Robolectric the way a device's launcher does: the manifest's launcher intent
 * names the activity, which is created and shown. Prints the texts on its screen and writes a
 * PNG of it to target/screens/start.png. Run: mvn -B test -Dtest=TanaStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TanaStart {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
		// and the next line would then fail with a NullPointerException.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// visible() attaches the window. Without it the decor view can keep a zero size, and
		// createBitmap below throws on a zero width or height.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
		System.out.println("Started " + launcher.getName() + " (" + activity.getTitle() + ")");
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		File out = new File("target/screens/start.png");
		out.getParentFile().mkdirs();
		try (OutputStream stream = new FileOutputStream(out)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screen written to " + out.getPath());
	}

	private static void printTexts(View view) {
		// A hidden view ends the walk for its whole subtree, so visible children of a gone group
		// are not printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// EditText is a TextView too, so typed text is printed as well; empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
