/*
 * Drives BattleSetupActivity under Robolectric through three scenarios: scanning for players,
 * challenging the other phone, and answering its challenge. Each test first stores mopomon 1 for
 * player 1, then uses scan() to open the screen and deliver the discovery broadcasts. The other
 * phone is played by writing to a shadow socket's input feeder (send) and reading what the app
 * wrote from its output sink (received). The sockets come out of the activity's bluetoothService
 * by reflection. waitFor idles the main looper between polls because the app reads its sockets on
 * its own threads.
 */
package com.dalmedex.mopomon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalmedex.mopomon.activity.BattleSetupActivity;
import com.dalmedex.mopomon.activity.PVPBattleActivity;
import com.dalmedex.mopomon.activity.R;
import com.dalmedex.mopomon.model.DatabaseHelper;
import com.dalmedex.mopomon.thread.BluetoothService;
import com.dalmedex.mopomon.utility.MopomonApplication;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import gameserver.GameServer;

/**
 * Jobs 12 and 13: tamer (mopomon 1) scans for players and challenges or is challenged by ranger's
 * phone, which carries Gale (mopomon 2). The test plays ranger's phone through the socket streams.
 */
public class PlayerScanTest extends AppTest {
	/**
	 * OWN_PHONE is this adapter's address, which the connect message carries. GALE_PHONE is the
	 * device every scan finds and every battle intent names.
	 */
	private static final String OWN_PHONE = "00:11:22:33:44:01", GALE_PHONE = "00:11:22:33:44:02";
	private BluetoothAdapter bluetooth;
	private ActivityController<BattleSetupActivity> controller;
	private BluetoothServerSocket server;
	/**
	 * Every socket handed to the test is kept here so leave() can close its input feeder.
	 */
	private final List<BluetoothSocket> sockets = new ArrayList<>();

	/**
	 * Stores mopomon 1 (Rumble, owned by player 1) before any activity opens, so the setup screen
	 * has a mopomon to battle with. The adapter address is set here so the connect message ends
	 * with OWN_PHONE.
	 */
	@Before
	public void logIn() throws Exception {
		MopomonApplication app = (MopomonApplication) RuntimeEnvironment.getApplication();
		app.setPlayerId(1);
		app.setMopomonId(1);
		app.setMonsterId(1);
		DatabaseHelper db = new DatabaseHelper(app);
		db.createDataBase();
		db.openDataBase();
		db.insertMopomon(1, 1, 1, "Rumble", 0, 2, 1, 250, 30, 8, 6, 5, 4, 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 3);
		db.close();
		bluetooth = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bluetooth).setAddress(OWN_PHONE);
	}

	@After
	public void leave() throws Exception {
		// The controller is still null when a test failed before building the screen.
		if (controller != null)
			controller.pause().stop().destroy();
		// ends the app's reading threads
		for (BluetoothSocket socket : sockets)
			shadowOf(socket).getInputStreamFeeder().close();
	}

	@Test
	public void scanListsKnownAndUnknownPlayers() throws Exception {
		bluetooth.setName("Pixel");
		controller = Robolectric.buildActivity(BattleSetupActivity.class).setup();
		controller.get().findViewById(R.id.discover_button).performClick();
		Intent enable = startedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(controller.get()).receiveResult(enable, Activity.RESULT_OK, null);
		assertEquals("^0000000001^", bluetooth.getName());
		controller.pause().stop().destroy();
		assertEquals("Pixel", bluetooth.getName());

		// Bluetooth on: the click names the phone; Gale, unknown here, is looked up and stored; a phone
		// not named ^id^ is no player
		BattleSetupActivity activity = scan();
		found("00:11:22:33:44:09", "Pixel 7");
		// Builds a fresh row view from the adapter for position 0 so its text views can be read.
		View row = activity.getListAdapter().getView(0, null, activity.getListView());
		assertEquals("Gale", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("Eagetron. Level 3", ((TextView) row.findViewById(R.id.detail)).getText().toString());
		assertEquals(1, activity.getListAdapter().getCount());
		// with its skills (mopomon_skill rows 3 and 4: Talon Dive and Thunderbolt) for the battle
		DatabaseHelper db = new DatabaseHelper(activity);
		db.openDataBase();
		Cursor skills = db.getListSkill(2);
		StringBuilder stored = new StringBuilder();
		// Each stored row is printed as id:skill_id followed by a space, so two rows give "3:3 4:4
		// ".
		while (skills.moveToNext())
			stored.append(skills.getInt(skills.getColumnIndex("id"))).append(':').append(skills.getInt(skills.getColumnIndex("skill_id"))).append(' ');
		skills.close();
		db.close();
		assertEquals("3:3 4:4 ", stored.toString());

		// the discovery ended before Gale's look-up: the look-up gives the scan button back
		View discover = activity.findViewById(R.id.discover_button);
		assertTrue(discover.isEnabled());
		// the next scan finds Gale in the local database, with no server
		GameServer.setOffline(true);
		discover.performClick();
		// The click clears the list before a new discovery, so the count drops to 0 until Gale is
		// found again.
		assertEquals(0, activity.getListAdapter().getCount());
		found(GALE_PHONE, "^0000000002^");
		assertEquals(1, activity.getListAdapter().getCount());
		// a failed look-up gives the scan button back too
		found("00:11:22:33:44:03", "^0000000003^");
		waitFor(() -> discover.isEnabled());
	}

	@Test
	public void challengerIsRejectedThenAccepted() throws Exception {
		BattleSetupActivity activity = scan();
		BluetoothSocket socket = tap(activity, null);
		assertEquals("^mopomon_connect^0000000001" + OWN_PHONE, received(socket));
		Dialog loading = ShadowDialog.getLatestDialog();
		send(socket, "^mopomon_reject^");
		BluetoothService service = (BluetoothService) field(activity, "bluetoothService");
		waitFor(() -> service.getState() == 1 && !loading.isShowing());

		// asks again: Robolectric hands out one client socket until reset
		ShadowBluetoothDevice.reset();
		socket = tap(activity, socket);
		assertEquals("^mopomon_connect^0000000001" + OWN_PHONE, received(socket));
		send(socket, "^mopomon_accept^00000x0002");
		send(socket, "^mopomon_accept^0000000002");
		Intent lookUp = startedActivity();
		assertEquals(BattleSetupActivity.class.getName(), lookUp.getComponent().getClassName());
		// Delivering the look-up intent to the running activity is what starts PVPBattleActivity
		// as initiator.
		controller.newIntent(lookUp);
		assertBattle(startedActivity(), GALE_PHONE, true);
		waitFor(() -> !loading.isShowing());
		// The final idle and null check show that no second activity start follows the battle.
		idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void requestIsRefusedThenAccepted() throws Exception {
		BattleSetupActivity activity = scan();
		BluetoothSocket socket = connectFrom(activity);
		send(socket, "^mopomon_connect^0000000002");
		send(socket, "^mopomon_connect^00000000x2" + GALE_PHONE);
		send(socket, "^mopomon_connect^0000000002" + GALE_PHONE);
		request().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("^mopomon_reject^", received(socket));

		socket = connectFrom(activity);
		send(socket, "^mopomon_connect^0000000002" + GALE_PHONE);
		request().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("^mopomon_accept^0000000001", received(socket));
		assertBattle(startedActivity(), GALE_PHONE, false);
		// the battle is recorded for this mopomon with Gale away (the insert once sent the dungeon id)
		synchronized (GameServer.class) {
			Object battle = ((Map<?, ?>) field(null, GameServer.class, "battles")).get(1);
			assertEquals(1, field(battle, "mopomon"));
			assertEquals(2, field(battle, "opponent"));
		}
		idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Opens the setup with Bluetooth on and scans, finding Gale's phone. */
	private BattleSetupActivity scan() throws Exception {
		// With the adapter already on, the click names the phone and asks to be discoverable
		// instead of asking to enable Bluetooth.
		shadowOf(bluetooth).setEnabled(true);
		controller = Robolectric.buildActivity(BattleSetupActivity.class).setup();
		BattleSetupActivity activity = controller.get();
		activity.findViewById(R.id.discover_button).performClick();
		assertEquals("^0000000001^", bluetooth.getName());
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, startedActivity().getAction());
		// ACTION_DISCOVERY_FINISHED is sent right after the found device and before the looper
		// runs, so Gale's look-up starts after discovery has ended.
		found(GALE_PHONE, "^0000000002^", new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// The row appears only after the look-up returns, hence the poll.
		waitFor(() -> activity.getListAdapter().getCount() == 1);
		return activity;
	}

	/** The discovery finds the device, then sends the broadcasts that follow, before the app runs. */
	private void found(String address, String name, Intent... then) {
		// getRemoteDevice gives the device whose shadow name the app reads from the EXTRA_DEVICE
		// extra.
		BluetoothDevice device = bluetooth.getRemoteDevice(address);
		shadowOf(device).setName(name);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		for (Intent broadcast : then)
			RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
		// Idling runs the receivers now. Work they hand to other threads is not awaited here.
		idle();
	}

	/** Taps Gale's row; gives the app's new client socket. */
	private BluetoothSocket tap(BattleSetupActivity activity, BluetoothSocket old) throws Exception {
		// Clicking row 0 makes the service connect. The poll waits for connectedThread to hold a
		// socket other than old, because after a retry the earlier socket can still be found
		// there.
		View row = activity.getListAdapter().getView(0, null, activity.getListView());
		activity.getListView().performItemClick(row, 0, 0);
		Object service = field(activity, "bluetoothService");
		return link(waitFor(() -> {
			Object thread = field(service, "connectedThread");
			return thread != null && field(thread, "socket") != old ? (BluetoothSocket) field(thread, "socket") : null;
		}));
	}

	/** Gale's phone connects to the app's new listening socket; gives the app's end of the link. */
	private BluetoothSocket connectFrom(BattleSetupActivity activity) throws Exception {
		Object service = field(activity, "bluetoothService");
		BluetoothServerSocket old = server;
		// Waits for an acceptThread whose serverSocket differs from the previous one, so a second
		// connection uses the listener the app opened again.
		server = waitFor(() -> {
			Object thread = field(service, "acceptThread");
			return thread != null && field(thread, "serverSocket") != old ? (BluetoothServerSocket) field(thread, "serverSocket") : null;
		});
		// deviceConnected returns the app's side of the new link, which is then kept for closing.
		return link(shadowOf(server).deviceConnected(bluetooth.getRemoteDevice(GALE_PHONE)));
	}

	private BluetoothSocket link(BluetoothSocket socket) {
		// Every socket passes through here so that leave() can close its feeder.
		sockets.add(socket);
		return socket;
	}

	private AlertDialog request() throws Exception {
		// Polls until the latest alert is showing with the message naming Gale, and returns that
		// dialog.
		return waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && ("You have a battle request from Gale. Accept?")
					.equals(String.valueOf(shadowOf(dialog).getMessage())) ? dialog : null;
		});
	}

	private static void assertBattle(Intent intent, String address, boolean initiator) {
		assertEquals(PVPBattleActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(address, intent.getStringExtra(BattleSetupActivity.EXTRA_DEVICE_ADDRESS));
		// The default for the missing-extra case is the opposite of the expected flag, so an
		// absent extra fails the check. Enemy id 2 is Gale.
		assertEquals(initiator, intent.getBooleanExtra(BattleSetupActivity.EXTRA_INITIATOR_FLAG, !initiator));
		assertEquals(2, intent.getIntExtra(BattleSetupActivity.EXTRA_ENEMY_ID, 0));
	}

	/** What the other phone sends; returns once the app has read it. */
	private static void send(BluetoothSocket socket, String message) throws Exception {
		shadowOf(socket).getInputStreamFeeder().write(message.getBytes());
		shadowOf(socket).getInputStreamFeeder().flush();
		InputStream in = socket.getInputStream();
		// available() reaches 0 once the app's reader has taken every byte, so the next send is
		// not read together with this one.
		waitFor(() -> in.available() == 0);
	}

	/** What the app wrote to the other phone. */
	private static String received(BluetoothSocket socket) throws Exception {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		waitFor(() -> sink.available() > 0);
		// Reads everything written so far as one string. If the app wrote twice before this call,
		// both messages come back joined.
		byte[] bytes = new byte[sink.available()];
		return new String(bytes, 0, sink.read(bytes));
	}

	private static Intent startedActivity() throws Exception {
		// getNextStartedActivity gives null until a start is queued, and waitFor treats null as
		// not ready.
		return waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the value is there (not null, not false), for at most 5 s. */
	private static <T> T waitFor(Callable<T> value) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			idle();
			T v = value.call();
			// A Boolean counts only when true. Any other non-null value is returned as is, so
			// callers can poll for sockets, intents or dialogs.
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			// Fails once 5000 ms have passed. The check comes after the call, so an attempt always
			// runs first.
			assertFalse("timed out", System.currentTimeMillis() > end);
			Thread.sleep(20);
		}
	}

	private static Object field(Object object, String name) throws Exception {
		return field(object, object.getClass(), name);
	}

	/**
	 * getDeclaredField does not search superclasses, so the field must be declared on the given
	 * type. Pass null as object to read a static field.
	 */
	private static Object field(Object object, Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(object);
	}
}
