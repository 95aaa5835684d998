/*
 * Gets the launch intent from the package manager, builds that activity through setup, and walks
 * its window's view tree, printing every visible TextView with its resource entry name. The test
 * passes as long as the first screen does not finish itself.
 */
package com.dalmedex.mopomon;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: builds the manifest's launcher activity as Android does, with the game
 * server stand-in up, and prints what its first screen shows. Run by name (mvn test -Dtest=StartApp).
 */
public class StartApp extends AppTest {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
		System.out.println("Started " + screen.getSimpleName() + "; its screen shows:");
		print(activity.getWindow().getDecorView(), activity);
		assertFalse(activity.isFinishing());
	}

	private static void print(View view, Activity activity) {
		// Returning here means a hidden group's children are skipped too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// TextView subclasses such as buttons are printed and not descended into.
		if (view instanceof TextView) {
			// Views with no id print an empty name, because getResourceEntryName needs a real
			// resource id.
			String id = view.getId() == View.NO_ID ? "" : activity.getResources().getResourceEntryName(view.getId());
			System.out.println("  " + view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), activity);
			}
		}
	}
}
