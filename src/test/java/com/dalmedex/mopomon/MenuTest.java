/*
 * Drives the main menu, the lair and the guide after "tamer" logs in. Menu taps go into the
 * AndEngine scene of MainMenuActivity, reached through BaseGameActivity's private gameEngine
 * field, and each tap must start exactly one activity. The tests also check the options item that
 * toggles method tracing, the quit dialog on back and what yes clears, the lair's monster icon and
 * buttons, and the guide's pages.
 */
package com.dalmedex.mopomon;

import static com.dalmedex.mopomon.AccountSteps.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ImageView;

import com.dalmedex.mopomon.activity.BattleSetupActivity;
import com.dalmedex.mopomon.activity.DungeonMapActivity;
import com.dalmedex.mopomon.activity.GuideActivity;
import com.dalmedex.mopomon.activity.LairActivity;
import com.dalmedex.mopomon.activity.MainMenuActivity;
import com.dalmedex.mopomon.activity.MonsterSkillEditorActivity;
import com.dalmedex.mopomon.activity.MonsterStatEditorActivity;
import com.dalmedex.mopomon.activity.R;
import com.dalmedex.mopomon.utility.GuideGallery;
import com.dalmedex.mopomon.utility.MopomonApplication;

import java.lang.reflect.Field;
import java.time.Duration;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 8 to 11: the main menu and its quit dialog, the lair and the guide, after "tamer" logs in. */
public class MenuTest extends AppTest {
	/**
	 * The same application object the activities use, so its ids show what logIn and the quit
	 * dialog did.
	 */
	private final MopomonApplication app = (MopomonApplication) RuntimeEnvironment.getApplication();

	@Test
	public void mainMenuOpensEachScreenAndTogglesTracing() throws Exception {
		// The menu gets the intent the login screen started, so it runs as it would after a real
		// login.
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class, logIn("tamer", "tamer123")).setup();
		Engine engine = engine(menu.get());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Each point is in scene coordinates and must land on one button; touch asserts exactly
		// one started intent.
		assertEquals(BattleSetupActivity.class.getName(), touch(menu.get(), engine, 105, 185).getComponent().getClassName());
		Intent lair = touch(menu.get(), engine, 290, 290);
		assertEquals(LairActivity.class.getName(), lair.getComponent().getClassName());
		assertEquals(DungeonMapActivity.class.getName(), touch(menu.get(), engine, 490, 190).getComponent().getClassName());
		assertEquals(GuideActivity.class.getName(), touch(menu.get(), engine, 768, 17).getComponent().getClassName());
		// The two social buttons start view intents at their pages instead of the app's
		// activities.
		Intent facebook = touch(menu.get(), engine, 728, 74);
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		assertEquals("http://www.facebook.com/examplegame", facebook.getDataString());
		assertEquals("http://www.twitter.com/examplegame", touch(menu.get(), engine, 776, 74).getDataString());

		// The first options item flips method tracing on the engine, and onPrepareOptionsMenu
		// retitles it to the action the next click will take.
		shadowOf(menu.get()).clickMenuItem(Menu.FIRST);
		assertTrue(engine.isMethodTracing());
		assertEquals("Stop Method Tracing", title(menu.get()));
		shadowOf(menu.get()).clickMenuItem(Menu.FIRST);
		assertFalse(engine.isMethodTracing());
		assertEquals("Start Method Tracing", title(menu.get()));
		menu.pause().stop().destroy();
	}

	@Test
	public void backAsksBeforeQuittingAndYesEndsTheSession() throws Exception {
		ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class, logIn("tamer", "tamer123")).setup();
		// No keeps the menu open and the session intact, so the player id stays 1.
		back(menu.get()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(menu.get().isFinishing());
		assertEquals(1, app.getPlayerId());

		// Yes finishes the menu, resets the application's ids to 0 and sets the token to "".
		back(menu.get()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu.get().isFinishing());
		assertEquals(0, app.getPlayerId());
		assertEquals(0, app.getMopomonId());
		assertEquals(0, app.getMonsterId());
		assertEquals("", app.getLoginToken());
		menu.pause().stop().destroy();
	}

	@Test
	public void lairShowsTheMonsterIconAndOpensTheEditors() throws Exception {
		logIn("tamer", "tamer123");
		// The lair is built with no extras, so what it shows comes from the login just made.
		LairActivity lair = Robolectric.buildActivity(LairActivity.class).setup().get();
		BitmapDrawable icon = (BitmapDrawable) ((ImageView) lair.findViewById(R.id.LairMopomonImage)).getDrawable();
		// The icon must equal doomsdey_icon.png pixel for pixel and differ from another monster's
		// icon, so any fixed image shown for every monster would fail one of the two checks.
		assertTrue(icon.getBitmap().sameAs(BitmapFactory.decodeStream(lair.getAssets().open("gfx/monster/doomsdey_icon.png"))));
		assertFalse(icon.getBitmap().sameAs(BitmapFactory.decodeStream(lair.getAssets().open("gfx/monster/eagetron_icon.png"))));

		lair.findViewById(R.id.LairButtonStatus).performClick();
		Intent status = shadowOf(lair).getNextStartedActivity();
		assertEquals(MonsterStatEditorActivity.class.getName(), status.getComponent().getClassName());
		// The stat editor opens in "edit" mode here, while monster selection opens it with "set".
		assertEquals("edit", status.getStringExtra("action"));
		lair.findViewById(R.id.LairButtonSkill).performClick();
		Intent skill = shadowOf(lair).getNextStartedActivity();
		assertEquals(MonsterSkillEditorActivity.class.getName(), skill.getComponent().getClassName());
		assertEquals("lair", skill.getStringExtra("from"));
	}

	@Test
	public void guideShowsItsPagesInTheGallery() {
		// The guide needs no login and is built straight from its class.
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		GuideGallery gallery = (GuideGallery) guide.findViewById(R.id.Gallery01);
		int[] pages = { R.drawable.guide_welcome, R.drawable.guide_stats, R.drawable.guide_gesture, R.drawable.guide_shake,
				R.drawable.guide_arena, R.drawable.guide_checkin, R.drawable.guide_eagetron, R.drawable.guide_windillo };
		assertEquals(pages.length, gallery.getAdapter().getCount());
		for (int i = 0; i < pages.length; i++) {
			// getView gets no recycled view, so each page is inflated fresh. getCreatedFromResId
			// confirms the drawable came from the expected resource, in GuideActivity's order.
			ImageView image = (ImageView) gallery.getAdapter().getView(i, null, gallery).findViewById(R.id.image1);
			assertEquals(pages[i], shadowOf(image.getDrawable()).getCreatedFromResId());
		}
	}

	private static Engine engine(BaseGameActivity activity) throws Exception {
		Field field = BaseGameActivity.class.getDeclaredField("gameEngine");
		field.setAccessible(true);
		return (Engine) field.get(activity);
	}

	/** One tap (down, move, up) opens one screen. */
	private static Intent touch(Activity activity, Engine engine, float x, float y) {
		for (int action : new int[] { TouchEvent.ACTION_DOWN, TouchEvent.ACTION_MOVE, TouchEvent.ACTION_UP })
			assertTrue(engine.getScene().onSceneTouchEvent(new TouchEvent(x, y, action)));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		// A second read must find nothing, so a tap that starts two screens fails.
		assertNull(shadowOf(activity).getNextStartedActivity());
		return intent;
	}

	private static String title(Activity activity) {
		Menu options = shadowOf(activity).getOptionsMenu();
		// onPrepareOptionsMenu is called before reading, so the title matches the current tracing
		// state.
		activity.onPrepareOptionsMenu(options);
		return options.findItem(Menu.FIRST).getTitle().toString();
	}

	private static AlertDialog back(Activity activity) {
		// Sends a whole back press, down then up, so the activity reacts on whichever of the two
		// it handles; the quit dialog is then the latest dialog.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
