/*
 * Checks the login screen against the GameServer. A good login opens the main menu or monster
 * selection and stores the player's mopomon and skills. Bad input and failed logins show toasts,
 * remember me fills or clears the fields, and sign up opens the register page. Each test starts
 * from AppTest's reset server and empty database, and logIn covers the whole round trip including
 * the HTTP reply.
 */
package com.dalmedex.mopomon;

import static com.dalmedex.mopomon.AccountSteps.deliverReply;
import static com.dalmedex.mopomon.AccountSteps.logIn;
import static com.dalmedex.mopomon.AccountSteps.nextStarted;
import static com.dalmedex.mopomon.AccountSteps.typeAndLogIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dalmedex.mopomon.activity.MainMenuActivity;
import com.dalmedex.mopomon.activity.MenuLoginActivity;
import com.dalmedex.mopomon.activity.MonsterSelectionActivity;
import com.dalmedex.mopomon.activity.R;
import com.dalmedex.mopomon.model.DatabaseHelper;
import com.dalmedex.mopomon.utility.MopomonApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;

/** Jobs 1 to 3: log in, remember me and sign up, from the launcher's login screen. */
public class LoginTest extends AppTest {

	@Test
	public void logInOpensMainMenuWithStoredMopomonOrMonsterSelection() throws Exception {
		// "tamer" has a mopomon on the server, so the app goes to the main menu with player,
		// mopomon and monster id 1.
		Intent next = logIn("tamer", "tamer123");
		assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
		MopomonApplication app = (MopomonApplication) RuntimeEnvironment.getApplication();
		assertEquals(1, app.getPlayerId());
		assertFalse(app.getLoginToken().isEmpty());
		assertEquals(1, app.getMopomonId());
		assertEquals(1, app.getMonsterId());
		DatabaseHelper db = new DatabaseHelper(app);
		db.openDataBase();
		// The row the login wrote, with the str 8 and sp 3 that the reset server gives this
		// player.
		Cursor mopomon = db.getMopomonUser(1);
		assertTrue(mopomon.moveToNext());
		assertEquals("Rumble", mopomon.getString(mopomon.getColumnIndex("name")));
		assertEquals(8, mopomon.getInt(mopomon.getColumnIndex("str")));
		assertEquals(3, mopomon.getInt(mopomon.getColumnIndex("sp")));
		mopomon.close();
		Cursor skills = db.getListSkill(1);
		assertEquals(2, skills.getCount());
		while (skills.moveToNext()) {
			int skill = skills.getInt(skills.getColumnIndex("skill_id"));
			// Skill 1 is stored at level 2 and the other skill at level 1.
			assertEquals(skill == 1 ? 2 : 1, skills.getInt(skills.getColumnIndex("skill_level")));
		}
		skills.close();
		// on the next login the server's values replace what is stored
		db.updateMopomonStats(1, 1, 1, 1, 1, 1, 1, 0);
		db.updateMopomonSkill(1, 1, 9);
		db.close();
		logIn("tamer", "tamer123");
		db.openDataBase();
		mopomon = db.getMopomonUser(1);
		// One row, not two: the second login updated the stored mopomon instead of adding another.
		assertEquals(1, mopomon.getCount());
		mopomon.moveToNext();
		assertEquals(8, mopomon.getInt(mopomon.getColumnIndex("str")));
		mopomon.close();
		skills = db.getListSkill(1);
		assertEquals(2, skills.getCount());
		// The first row must be skill 1, the one set to 9 above, since it is checked for level 2.
		skills.moveToNext();
		assertEquals(2, skills.getInt(skills.getColumnIndex("skill_level")));
		skills.close();
		db.close();

		// "rookie" has no mopomon, so the login leads to monster selection, and the app now holds
		// player 2.
		next = logIn("rookie", "rookie123");
		assertEquals(MonsterSelectionActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, app.getPlayerId());
	}

	@Test
	public void loginProblemsAreShown() throws Exception {
		ActivityController<MenuLoginActivity> controller = Robolectric.buildActivity(MenuLoginActivity.class).setup();
		MenuLoginActivity login = controller.get();
		// Empty fields are caught before any request is sent, so no reply is awaited for these two
		// cases.
		typeAndLogIn(login, "", "tamer123");
		assertEquals("Please fill Username", ShadowToast.getTextOfLatestToast());
		typeAndLogIn(login, "tamer", "");
		assertEquals("Please fill Password", ShadowToast.getTextOfLatestToast());

		typeAndLogIn(login, "tamer", "wrong");
		// A wrong password still gets a server reply, which the screen shows as a toast.
		deliverReply(controller);
		assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());

		// With the server set offline, the screen reports no connection and stays open for another
		// try.
		GameServer.setOffline(true);
		typeAndLogIn(login, "tamer", "tamer123");
		deliverReply(controller);
		assertEquals("Internet is not connected", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void rememberMeKeepsOrClearsTheLogin() throws Exception {
		logIn("tamer", "tamer123");
		// creating the database over an existing one keeps its rows
		new DatabaseHelper(RuntimeEnvironment.getApplication()).createDataBase();

		// A new login screen reads the remembered username and password into both fields.
		ActivityController<MenuLoginActivity> controller = Robolectric.buildActivity(MenuLoginActivity.class).setup();
		MenuLoginActivity login = controller.get();
		assertEquals("tamer", ((EditText) login.findViewById(R.id.userIdText)).getText().toString());
		assertEquals("tamer123", ((EditText) login.findViewById(R.id.userPasswordText)).getText().toString());
		CheckBox rememberMe = (CheckBox) login.findViewById(R.id.CheckBoxButton);
		// Unticking remember me clears the stored login, so the next fresh screen shows empty
		// fields.
		rememberMe.performClick();
		assertFalse(rememberMe.isChecked());
		controller.pause().stop().destroy();

		login = Robolectric.buildActivity(MenuLoginActivity.class).setup().get();
		assertEquals("", ((EditText) login.findViewById(R.id.userIdText)).getText().toString());
		assertEquals("", ((EditText) login.findViewById(R.id.userPasswordText)).getText().toString());
	}

	@Test
	public void signUpOpensTheRegisterPage() throws Exception {
		MenuLoginActivity login = Robolectric.buildActivity(MenuLoginActivity.class).setup().get();
		login.findViewById(R.id.SignUpButton).performClick();
		// Sign up leaves the app: the started intent is a view intent for the register page, not
		// one of the app's activities.
		Intent page = nextStarted();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse("http://www.monster-game.example/register"), page.getData());
	}
}
