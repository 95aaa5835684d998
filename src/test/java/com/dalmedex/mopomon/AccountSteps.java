/*
 * Helpers that drive the login screen and collect the activities the app starts under Robolectric.
 * Server replies come back on HttpService threads as started intents, so nextStarted polls for
 * them while idling the main looper. deliverReply feeds such a reply to the waiting screen through
 * newIntent. logIn chains a fresh login screen, the typed credentials, the reply and the screen
 * that follows.
 */
package com.dalmedex.mopomon;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dalmedex.mopomon.activity.MenuLoginActivity;
import com.dalmedex.mopomon.activity.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The steps a player takes on the way to a screen: waiting for the screen the app starts next
 * (the HTTP threads start theirs a moment later) and logging in.
 */
public final class AccountSteps {
	private AccountSteps() {
	}

	/** The next activity the app starts, waiting up to five seconds for it; null if none came. */
	public static Intent nextStarted() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		Intent next;
		// Each pass idles the main looper so posted work runs, then sleeps briefly so the worker
		// thread can progress. The first started intent found ends the wait early.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return next;
	}

	/** Waits for the server's reply to a request of the screen and hands it to the screen. */
	public static void deliverReply(ActivityController<? extends Activity> screen) throws InterruptedException {
		Intent reply = nextStarted();
		assertNotNull("no reply came", reply);
		screen.newIntent(reply);
		// Idling after newIntent runs what the screen posted in response, such as the toast
		// LoginTest reads or the start of the next screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the username and password on the login screen and taps Login. */
	static void typeAndLogIn(MenuLoginActivity login, String username, String password) {
		((EditText) login.findViewById(R.id.userIdText)).setText(username);
		((EditText) login.findViewById(R.id.userPasswordText)).setText(password);
		login.findViewById(R.id.LoginButton).performClick();
	}

	/** Logs in from a fresh login screen and returns the screen the app opens after it. */
	public static Intent logIn(String username, String password) throws InterruptedException {
		ActivityController<MenuLoginActivity> login = Robolectric.buildActivity(MenuLoginActivity.class).setup();
		typeAndLogIn(login.get(), username, password);
		deliverReply(login);
		Intent next = nextStarted();
		login.pause().stop().destroy();
		return next;
	}
}
