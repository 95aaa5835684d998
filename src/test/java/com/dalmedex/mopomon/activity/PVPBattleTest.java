/*
 * Plays a player-versus-player battle with the test acting as the other phone over Robolectric's
 * shadow Bluetooth socket. link takes the socket's input feeder and output sink. feed writes one
 * caret-ended message and waits until the app has read it. step runs the main looper and appends
 * every byte the app wrote to sent, and await repeats step for up to 10 s. One test plays rounds
 * until a side falls and checks the posted result. The other checks how malformed, batched and
 * late messages are taken. stopBattle destroys the activity and ends the threads left blocked.
 */
package com.dalmedex.mopomon.activity;

import static com.dalmedex.mopomon.AccountSteps.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.dalmedex.mopomon.AppTest;
import com.dalmedex.mopomon.model.DatabaseHelper;
import com.dalmedex.mopomon.thread.HttpConnection;
import com.dalmedex.mopomon.utility.PostData;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.shape.RectangularShape;
import org.anddev.andengine.input.touch.TouchEvent;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Job 14: a PVP battle against another phone, played by the test through the Bluetooth socket's
 * streams with the messages the app's other side sends ("kind|round|...^").
 */
public class PVPBattleTest extends AppTest {
	/**
	 * Resolved by getRemoteDevice both for the connecting side and for the accepting side.
	 */
	private static final String PEER = "00:11:22:33:44:55";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Never cleared, so checks use endsWith or indexOf on a round-tagged message rather than
	 * comparing the whole text.
	 */
	private final StringBuilder sent = new StringBuilder();
	private ActivityController<PVPBattleActivity> controller;
	private PVPBattleActivity battle;
	private Thread acceptThread;
	private OutputStream toApp;
	/**
	 * appReads is the app's end of the input stream. Its available count tells feed whether the
	 * app has taken what was written.
	 */
	private InputStream appReads, fromApp;

	@Test
	public void battleRunsUntilOneFallsAndTheResultIsPosted() throws Exception {
		// an earlier PVP battle (recorded as a loss) left mopomon 1 at 290 exp, 10 short of level 3
		HttpConnection.post("http://battle-server.example/api/battle/pvp", Arrays.asList(new PostData("method", "complete"),
				new PostData("id", "0000000000"), new PostData("mopomon_id", "0000000001"), new PostData("away_mopomon_id", "0000000002")));
		logInAndStoreEnemy();
		start(true);
		// the challenger connects 6 s after loading; Robolectric hands every device one socket
		link(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER).createRfcommSocketToServiceRecord(UUID.randomUUID()));
		// The app's opening round sync must be seen before the test echoes it. The second test
		// shows this echo moves the round to 1.
		awaitSent("2|0|1^", 33);
		feed("2|0|1^");
		int round = 0;
		for (boolean over = false; !over; ) {
			// Caps the loop at 30 rounds, so a battle that never ends fails here.
			assertTrue("the battle should end", ++round <= 30);
			String sync = "2|" + round + "|";
			awaitGesturePhase();
			if (round == 2) {
				// a shake refills ED (85 after one Smash) by 1 and is sent to the other phone
				shake(15);
				// A shake goes out as kind 1 with the round and the new ED: round 2, 86.
				assertTrue(sent.toString(), sent.toString().endsWith("1|2|86^"));
			}
			gesture(0, 3, 6);
			// The player's gesture goes out as kind 0 with the round, gesture time, skill code and
			// the damage the app computed.
			assertTrue(sent.toString().endsWith("0|" + round + "|" + battle.playerGestureTime + "|036|"
					+ battle.playerMopomon.getLastSkillDamage() + "^"));
			// the other phone's gesture is slower, so the player attacks first; then its Talon Dive
			// takes the 10 damage it sent off the player
			feed("0|" + round + "|25|258|10^");
			feed("1|" + round + "|60^");
			awaitSent(sync + "0|" + battle.playerGestureTime + "^", 100);
			feed(sync + "0|25^");
			// Engine steps of 33 ms let the round's animation play. The app then sends either a
			// next-round sync ending in 1 or a game-end sync ending in 2.
			await(() -> sent.indexOf(sync + "1^") >= 0 || sent.indexOf(sync + "2^") >= 0, 33);
			over = sent.indexOf(sync + "2^") >= 0;
			if (!over) {
				// Each finished round took exactly the 10 damage fed, so after round n the HP is
				// max minus 10 times n.
				assertEquals(battle.playerMopomon.getMaxHP() - 10 * round, battle.playerMopomon.getCurrentHP());
				// Talon Dive, run out and back, cost Gale 15 of the 60 ED it sent
				assertEquals(45, battle.enemyMopomon.getCurrentED());
				// Echoing the next-round sync lets the app open the following round.
				feed(sync + "1^");
			}
		}
		assertTrue(sent.toString().endsWith("2|" + round + "|2^"));
		assertEquals(0, battle.enemyMopomon.getCurrentHP());

		// the result comes from the server: 290 + 40 = 330 exp is level 3
		Set<String> shown = new HashSet<>();
		// Each poll records the text shown, so more than two values proves the experience counted
		// up.
		await(() -> {
			shown.add(battle.experienceText.getText());
			return battle.experienceText.getText().equals("EXP : 330");
		}, 33);
		await(() -> battle.evoExperienceText.getText().equals("EVO EXP : 50"), 33);
		assertTrue("EXP counts up: " + shown, shown.size() > 2);
		assertEquals("Level Up!", battle.levelUpText.getText());
		DatabaseHelper db = new DatabaseHelper(app);
		db.openDataBase();
		Cursor mopomon = db.getMopomonUser(1);
		mopomon.moveToNext();
		assertEquals(3, mopomon.getInt(mopomon.getColumnIndex("level")));
		mopomon.close();
		db.close();

		Scene scene = engine().getScene();
		await(() -> scene.getChildScene() != null, 33);
		scene.onSceneTouchEvent(new TouchEvent(360, 370, TouchEvent.ACTION_DOWN));
		assertTrue(battle.isFinishing());
	}

	@Test
	public void theOtherPhonesMessagesAsTheAppReadsThem() throws Exception {
		logInAndStoreEnemy();
		start(false);
		// the challenged phone listens until the other phone connects
		BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER);
		// For the challenged phone, the accept thread's server socket is told the peer connected.
		// That yields the socket the app reads, which link then wraps.
		link(shadowOf((BluetoothServerSocket) field(acceptThread, "serverSocket")).deviceConnected(peer));
		awaitSent("2|0|1^", 33);
		// not a number, and a round sync with a field too many: both are dropped
		feed("abc^");
		feed("2|0|1|7^");
		// a shake sets the enemy's ED
		feed("1|0|42^");
		// With 0 ms engine steps, only posted work runs and no round timing advances, so the
		// message handling is seen in isolation.
		await(() -> battle.enemyMopomon.getCurrentED() == 42, 0);
		assertEquals(0, battle.round);
		// messages read at once are all taken, also those after a dropped one
		feed("1|0|41^2|0|1|7^1|0|40^2|0|1^");
		await(() -> battle.round == 1, 0);
		assertEquals(40, battle.enemyMopomon.getCurrentED());

		awaitGesturePhase();
		gesture(0, 3, 6);
		feed("0|1|0|036|30^");
		// Once both gestures are known, the app sends its gesture sync with its own gesture time.
		awaitSent("2|1|0|" + battle.playerGestureTime + "^", 100);
		// a gesture sync without the gesture time is dropped
		feed("2|1|0^");
		feed("1|1|41^");
		await(() -> battle.enemyMopomon.getCurrentED() == 41, 0);
		// Neither the short sync nor the shake after it moves the app on to the round's end.
		assertFalse(sent.toString(), sent.toString().contains("2|1|1^"));
		// the enemy's gesture (time 0) was faster: it goes first, and as it is none of Gale's skills
		// the round ends at once, the player's Smash unplayed
		feed("2|1|0|0^");
		await(() -> sent.indexOf("2|1|1^") >= 0, 0);
		assertEquals(battle.enemyMopomon.getMaxHP(), battle.enemyMopomon.getCurrentHP());
		// after the other phone's game end a round sync is no longer taken
		feed("2|1|2^");
		// After the game-end message, a round sync is ignored while a shake is still applied, so
		// the round stays 1.
		feed("2|1|1^");
		feed("1|1|39^");
		await(() -> battle.enemyMopomon.getCurrentED() == 39, 0);
		assertEquals(1, battle.round);
	}

	@After
	public void stopBattle() throws Exception {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// under Robolectric closing a socket wakes neither a blocked read nor a blocked accept
		if (toApp != null) {
			// The feeder stream is closed and the accept thread interrupted to end the threads
			// left blocked on them.
			toApp.close();
		}
		if (acceptThread != null) {
			acceptThread.interrupt();
		}
	}

	/**
	 * The player logs in (mopomon 1 and its skills are stored), the scan stored mopomon 2 "Gale"
	 * and its skills.
	 */
	private void logInAndStoreEnemy() throws Exception {
		logIn("tamer", "tamer123");
		DatabaseHelper db = new DatabaseHelper(app);
		db.openDataBase();
		// The positional values are stored as given. The tests rely on this row being mopomon 2,
		// the id the intent names, with the two skill rows below.
		db.insertMopomon(2, 2, 3, "Gale", 0, 3, 1, 420, 60, 5, 4, 9, 6, 7, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);
		db.insertMopomonSkill(2, 3, 1, 3);
		db.insertMopomonSkill(2, 4, 1, 4);
		db.close();
	}

	/** Opens the battle as BattleSetupActivity does. */
	private void start(boolean initiator) throws Exception {
		Intent intent = new Intent(app, PVPBattleActivity.class)
				.putExtra(BattleSetupActivity.EXTRA_DEVICE_ADDRESS, PEER)
				.putExtra(BattleSetupActivity.EXTRA_INITIATOR_FLAG, initiator)
				.putExtra(BattleSetupActivity.EXTRA_ENEMY_ID, 2);
		controller = Robolectric.buildActivity(PVPBattleActivity.class, intent).setup();
		battle = controller.get();
		// bluetoothService exists once setup has run, so its accept thread can be read through two
		// reflection steps.
		acceptThread = (Thread) field(field(battle, "bluetoothService"), "acceptThread");
	}

	private void link(BluetoothSocket socket) throws Exception {
		toApp = shadowOf(socket).getInputStreamFeeder();
		fromApp = shadowOf(socket).getOutputStreamSink();
		appReads = socket.getInputStream();
	}

	/** Sends one message as the other phone and waits until the app has read it. */
	private void feed(String message) throws Exception {
		toApp.write(message.getBytes());
		toApp.flush();
		// Waits up to 200 × 5 ms = 1 s for the app to read every byte. It then sleeps 5 ms more
		// and steps, so the app's handler can act on the message.
		for (int i = 0; i < 200 && appReads.available() > 0; i++) {
			Thread.sleep(5);
		}
		Thread.sleep(5);
		step(0);
	}

	private void step(long engineMillis) throws Exception {
		// The 10 ms real sleep gives the app's threads time to write before the sink is drained.
		// Bytes are read one at a time as chars, which suits the ASCII messages.
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(engineMillis));
		while (fromApp != null && fromApp.available() > 0) {
			sent.append((char) fromApp.read());
		}
	}

	/** Runs the engine (engineMillis a step) and real time, at most 10 s, until the condition holds. */
	private void await(BooleanSupplier condition, long engineMillis) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
			step(engineMillis);
		}
		// The condition is checked once more after the loop, so a timeout fails with everything
		// the app sent.
		assertTrue("timed out; the app sent " + sent, condition.getAsBoolean());
	}

	private void awaitSent(String message, long engineMillis) throws Exception {
		await(() -> sent.indexOf(message) >= 0, engineMillis);
	}

	/** The round's gesture grid is open (it opens 1.7 s after the round starts). */
	private void awaitGesturePhase() throws Exception {
		await(() -> battle.isGestureActive && battle.gestureCounter > 0, 100);
	}

	/** Touches the gesture points in order and lets go on the last one. */
	private void gesture(int... points) throws Exception {
		// Read by reflection, since the grid is private to the activity.
		RectangularShape[] grid = (RectangularShape[]) field(battle, "gesturePoints");
		Scene scene = engine().getScene();
		for (int i = 0; i < points.length; i++) {
			RectangularShape point = grid[points[i]];
			float x = point.getX() + point.getWidth() / 2, y = point.getY() + point.getHeight() / 2;
			// The first point is a press and the rest are moves; the release is sent on the last
			// point's centre.
			scene.onSceneTouchEvent(new TouchEvent(x, y, i == 0 ? TouchEvent.ACTION_DOWN : TouchEvent.ACTION_MOVE));
			if (i == points.length - 1) {
				scene.onSceneTouchEvent(new TouchEvent(x, y, TouchEvent.ACTION_UP));
			}
		}
		step(0);
	}

	private void shake(float x) throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Built on a fresh ShadowSensor instance instead of a registered default sensor, and sent
		// to every listener.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, 0, 0}).build());
		step(0);
	}

	private Engine engine() throws Exception {
		return (Engine) field(battle, "gameEngine");
	}

	private static Object field(Object object, String name) throws Exception {
		// Walks up the superclass chain, so private fields declared in a base class, such as
		// gameEngine, are found. The last NoSuchFieldException is thrown once no superclass is
		// left.
		for (Class<?> c = object.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(object);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}
}
