/*
 * Starts the app the way a phone's launcher does and reports what its first screen shows. start
 * resolves the launch intent, loads its component as an Activity class and builds that activity
 * through setup. It then hands the window's decor view to printTexts and renders the same view
 * into a PNG file.
 */
package com.evvovex.android.app.keyboardwarrior;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, as a phone's launcher does: the manifest's application
 * first, then the MAIN/LAUNCHER activity that the manifest names. Prints the texts on the screen
 * and draws the screen into target/screen.png. Not a test: only the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass makes a launcher component that is not an Activity fail here with
		// ClassCastException, rather than later inside Robolectric.
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();

		System.out.println(app.getClass().getSimpleName() + " started " + main.getSimpleName());
		View screen = activity.getWindow().getDecorView();
		printTexts(screen);

		// The bitmap takes the decor view's laid-out size, so setup must already have run layout;
		// a width or height of zero would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: target/screen.png");
	}

	/**
	 * Walks the view tree depth first. An invisible or gone view returns before the child loop, so
	 * its whole subtree is skipped.
	 */
	private void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  [" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
