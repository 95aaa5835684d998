/*
 * Exercises the player-versus-monster battle under Robolectric. The first test covers the setup
 * screen's battle button: it shows the server's refusal, starts the battle, or shows a toast when
 * the server is offline. The second plays a whole battle with fake shakes and touch gestures until
 * the enemy's HP reaches zero, then checks the result screen and the stored mopomon. The last two
 * tests check the engine-timed hit, leaving after an unsent result, and the turn-order rule in
 * startAnimation. Private battle state is read and replaced through access, and await advances the
 * main looper in 33 ms steps so the engine runs. Every test logs in first, and GameServer's
 * offline switch decides whether server calls are answered.
 */
package com.dalmedex.mopomon.activity;

import static com.dalmedex.mopomon.AccountSteps.logIn;
import static com.dalmedex.mopomon.AccountSteps.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.dalmedex.mopomon.AppTest;
import com.dalmedex.mopomon.component.DungeonMonster;
import com.dalmedex.mopomon.component.GesturePoint;
import com.dalmedex.mopomon.component.Monster;
import com.dalmedex.mopomon.component.Mopomon;
import com.dalmedex.mopomon.model.DatabaseHelper;
import com.dalmedex.mopomon.utility.MopomonApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;

/** Jobs 15 and 16: a PVM battle started from the battle setup screen and played to its result. */
public class PVMBattleTest extends AppTest {
	/**
	 * Cast to the app's own class so the tests can set the dungeon id, which the setup screen
	 * checks before it will start a battle.
	 */
	private final MopomonApplication app = (MopomonApplication) RuntimeEnvironment.getApplication();

	@Test
	public void pvmButtonOpensTheBattleOrTellsWhy() throws Exception {
		logIn("ranger", "ranger123");
		ActivityController<BattleSetupActivity> setup = Robolectric.buildActivity(BattleSetupActivity.class).setup();
		// no check-in on this phone yet: the server's refusal is shown
		setup.get().findViewById(R.id.pvm_button).performClick();
		// The toast is polled through await, so it may appear after any number of 33 ms looper
		// steps within 10 s.
		awaitToast("Please check in to a dungeon first");

		app.setDungeonId(1);
		setup.get().findViewById(R.id.pvm_button).performClick();
		// nextStarted hands back the intent the click fired; the battle and monster ids travel as
		// string extras.
		Intent battle = nextStarted();
		assertEquals(PVMBattleActivity.class.getName(), battle.getComponent().getClassName());
		assertEquals("1", battle.getStringExtra("battle_id"));
		assertEquals("1", battle.getStringExtra("monster_id"));
		assertTrue(setup.get().isFinishing());
		// The first setup activity is torn down before a second is built, so only one listens for
		// clicks.
		setup.pause().stop().destroy();

		GameServer.setOffline(true);
		// The dungeon id of 1 set above is still held by the application, so the offline toast,
		// not the check-in refusal, is what the click must produce.
		setup = Robolectric.buildActivity(BattleSetupActivity.class).setup();
		setup.get().findViewById(R.id.pvm_button).performClick();
		awaitToast("No response from server. Please check internet connection.");
		setup.pause().stop().destroy();
	}

	@Test
	public void pvmBattleIsPlayedToItsResult() throws Exception {
		logIn("tamer", "tamer123");
		checkIn(1, 1);
		// The accelerometer is registered on the shadow sensor manager before the battle starts,
		// so that the shake helper's getDefaultSensor finds it.
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<BattleSetupActivity> setup = Robolectric.buildActivity(BattleSetupActivity.class).setup();
		setup.get().findViewById(R.id.pvm_button).performClick();
		// Built from the intent the setup screen fired, so the battle gets the same ids a real
		// start would.
		ActivityController<PVMBattleActivity> controller = Robolectric.buildActivity(PVMBattleActivity.class, nextStarted()).setup();
		setup.pause().stop().destroy();
		PVMBattleActivity battle = controller.get();
		Engine engine = (Engine) access(BaseGameActivity.class, "gameEngine").get(battle);
		Mopomon player = battle.playerMopomon;
		DungeonMonster enemy = battle.enemyMopomon;
		// the player's mopomon always hits, so the battle's end doesn't depend on luck
		access(Monster.class, "random").set(player, new Random() {
			@Override
			public int nextInt(int bound) {
				return 0;
			}
		});
		GesturePoint[] points = (GesturePoint[]) access(PVMBattleActivity.class, "gesturePoints").get(battle);
		int shakes = 0;
		// Each pass waits for the gesture grid, shakes once if ED is short, draws Smash, and runs
		// the engine until the grid hides. The loop ends once the enemy's HP is zero.
		for (int round = 1; enemy.getCurrentHP() > 0; round++) {
			await(() -> battle.isGestureActive && points[0].isVisible());
			if (player.getCurrentED() < player.getMaxED()) {
				int ed = player.getCurrentED();
				// A shake is a spike to 15 on x followed by a return to 0. The assertion pins one
				// shake at 2 ED in this battle.
				shake(15);
				shake(0);
				assertEquals(ed + 2, player.getCurrentED());
				shakes++;
			}
			// Smash: 0, 3, 6
			Scene scene = engine.getScene();
			touch(scene, points[0], TouchEvent.ACTION_DOWN);
			touch(scene, points[3], TouchEvent.ACTION_MOVE);
			touch(scene, points[6], TouchEvent.ACTION_MOVE);
			touch(scene, points[6], TouchEvent.ACTION_UP);
			assertTrue(battle.isGestureComplete);
			// the gesture time runs out on the engine alone: no timer thread is waiting
			for (int tick = 0; tick < 120 && points[0].isVisible(); tick++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
			}
			assertFalse(points[0].isVisible());
			if (round == 1) {
				// rested, the dungeon monster took a skill, made the shakes it planned, and was slower
				assertTrue(enemy.getSkillMap().containsKey(battle.enemyGestureCode));
				assertFalse(enemy.isShake());
				assertEquals(0, enemy.getShakeCounterToSkill());
				// The enemy's gesture time is kept in tenths: a calculated time of 2.5 would be
				// stored as 25.
				assertEquals((int) (enemy.getCalculatedGestureTime() * 10), battle.enemyGestureTime);
				assertTrue(battle.isPlayerGoFirst);
			}
			// A visible grid means the next round has begun. A dead enemy ends the wait instead,
			// since no further round opens.
			await(() -> points[0].isVisible() || enemy.getCurrentHP() == 0);
		}
		assertTrue(shakes > 0);

		// The child scene is the result screen. Each poll records the experience text shown, so
		// more than two distinct values proves it counted up to 370 rather than jumping there.
		await(() -> engine.getScene().getChildScene() != null);
		Set<String> shown = new HashSet<String>();
		await(() -> {
			shown.add(battle.experienceText.getText());
			return shown.contains("EXP : 370");
		});
		assertTrue(shown.size() > 2);
		assertEquals("Level Up!", battle.levelUpText.getText());
		DatabaseHelper db = new DatabaseHelper(app);
		db.openDataBase();
		// The stored row must carry the level and experience that the result screen showed.
		Cursor row = db.getMopomon(1);
		row.moveToNext();
		assertEquals(3, row.getInt(row.getColumnIndex("level")));
		assertEquals(370, row.getInt(row.getColumnIndex("experience")));
		row.close();
		db.close();

		// A touch at the continue sprite's centre must finish the activity.
		touch(engine.getScene(), (Sprite) access(PVMBattleActivity.class, "continueButtonSprite").get(battle), TouchEvent.ACTION_DOWN);
		assertTrue(battle.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void hitLandsOnTheEngineAndAnUnsentResultStillLetsThePlayerLeave() throws Exception {
		logIn("tamer", "tamer123");
		// The battle is opened straight from an intent, with no setup screen and no check-in.
		Intent intent = new Intent(app, PVMBattleActivity.class).putExtra("battle_id", "0").putExtra("monster_id", "1");
		ActivityController<PVMBattleActivity> controller = Robolectric.buildActivity(PVMBattleActivity.class, intent).setup();
		PVMBattleActivity battle = controller.get();
		Engine engine = (Engine) access(BaseGameActivity.class, "gameEngine").get(battle);
		// Waits until the battle reports it is running before its mopomon are used.
		await(() -> battle.gameStatus == PVMBattleActivity.GAME_RUNNING);
		Mopomon player = battle.playerMopomon;
		access(Monster.class, "random").set(player, new Random() {
			@Override
			public int nextInt(int bound) {
				return 0;
			}
		});
		// The damage is computed with the same fixed random that the hit will use, so the later HP
		// drop must equal it exactly.
		int hp = battle.enemyMopomon.getCurrentHP(), damage = player.calculateSkillDamage("036");
		// Smash plays in place; its hit lands 0.2 s in, by the engine's clock alone
		player.getSkill("036").animate();
		// Real time passes without the looper running, and the unchanged HP shows the hit does not
		// come from a timer thread. The 300 ms of engine time that follows passes the 0.2 s mark.
		Thread.sleep(300);
		assertEquals(hp, battle.enemyMopomon.getCurrentHP());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(hp - damage, battle.enemyMopomon.getCurrentHP());

		// the result can't be sent: that is shown, and continue still closes the battle
		GameServer.setOffline(true);
		battle.endGame(true);
		awaitToast("No response from server. Please check internet connection.");
		await(() -> engine.getScene().getChildScene() != null);
		touch(engine.getScene(), (Sprite) access(PVMBattleActivity.class, "continueButtonSprite").get(battle), TouchEvent.ACTION_DOWN);
		assertTrue(battle.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void turnOrderGoesByGestureTimeThenLevelThenSpeedThenInitiator() throws Exception {
		logIn("tamer", "tamer123");
		Intent intent = new Intent(app, PVMBattleActivity.class).putExtra("battle_id", "0").putExtra("monster_id", "1");
		ActivityController<PVMBattleActivity> controller = Robolectric.buildActivity(PVMBattleActivity.class, intent).setup();
		PVMBattleActivity battle = controller.get();
		// Both sides use the same gesture code, so only time, level, speed and the initiator flag
		// can decide the order.
		battle.playerGestureCode = battle.enemyGestureCode = "036";
		// Rumble, level 2, speed 7, against a level 1 Doomsdey made faster than it
		access(Monster.class, "speedSum").set(battle.enemyMopomon, 9);
		// Shorter time goes first: 5 against 10 wins and 10 against 5 loses. At 10 against 10 the
		// player's higher level wins. At equal level the enemy's speed of 9 wins. At equal speed 7
		// the non-initiator loses, and the initiator wins.
		assertTrue(goesFirst(battle, 5, 10));
		assertFalse(goesFirst(battle, 10, 5));
		assertTrue(goesFirst(battle, 10, 10));
		access(Monster.class, "level").set(battle.enemyMopomon, 2);
		assertFalse(goesFirst(battle, 10, 10));
		access(Monster.class, "speedSum").set(battle.enemyMopomon, 7);
		assertFalse(goesFirst(battle, 10, 10));
		battle.isInitiator = true;
		assertTrue(goesFirst(battle, 10, 10));
		controller.pause().stop().destroy();
	}

	/**
	 * startAnimation is called only for the isPlayerGoFirst it sets; nothing else it starts is
	 * inspected.
	 */
	private static boolean goesFirst(PVMBattleActivity battle, int playerTime, int enemyTime) {
		battle.playerGestureTime = playerTime;
		battle.enemyGestureTime = enemyTime;
		battle.startAnimation();
		return battle.isPlayerGoFirst;
	}

	/** Checks the player in on the check-in server and keeps the dungeon id, as check-in does. */
	private void checkIn(int playerId, int dungeonId) throws Exception {
		HttpPost post = new HttpPost("https://www.checkin-server.example/api/checkin");
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("method", "insert"),
				new BasicNameValuePair("player_id", String.valueOf(playerId)),
				new BasicNameValuePair("dungeon_id", String.valueOf(dungeonId)), new BasicNameValuePair("radius", "0"))));
		// The reply must contain an empty error_text, which the test treats as a successful
		// insert. Only after that is the id stored locally.
		assertTrue(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity()).contains("\"error_text\":\"\""));
		app.setDungeonId(dungeonId);
	}

	private void shake(float x) {
		SensorManager sensors = app.getSystemService(SensorManager.class);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, 0, 0}).build());
	}

	private static void touch(Scene scene, Sprite area, int action) {
		// Touches the centre of the sprite's bounds, so the scene routes the event to that sprite.
		scene.onSceneTouchEvent(new TouchEvent(area.getX() + area.getWidth() / 2, area.getY() + area.getHeight() / 2, action));
	}

	/** Runs the engine (main looper) a few times faster than the app's timer threads until the condition holds. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// A 10 s wall-clock limit. Each pass gives 33 ms of looper time but sleeps only 10 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
			Thread.sleep(10);
		}
	}

	private static void awaitToast(String text) throws InterruptedException {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static Field access(Class<?> owner, String name) throws NoSuchFieldException {
		// getDeclaredField searches only the given class, so the owner must be the class declaring
		// the field, e.g. BaseGameActivity for gameEngine.
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
