/*
 * Tests DungeonMapActivity, checking in through a marker's dialog, and DungeonDetailActivity. Each
 * test logs in as tamer (player 1) with the GPS and network providers enabled. openMap seeds the
 * network provider's last known location before the map is built, and later fixes arrive through
 * simulateLocation. Marker counts come from the map's second overlay, and taps convert latitude
 * and longitude into pixels using the map projection. waitFor idles the main looper between polls
 * because dungeon loads and check-ins finish off the main thread.
 */
package com.dalmedex.mopomon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmedex.mopomon.AccountSteps;
import com.dalmedex.mopomon.AppTest;
import com.dalmedex.mopomon.utility.DungeonMapOverlay;
import com.dalmedex.mopomon.utility.MopomonApplication;
import com.dalmedex.mopomon.utility.PlayerMonsterRowData;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 17-19: the dungeon map, checking in at a dungeon and the dungeon detail, with the rules
 * they rest on.
 */
public class DungeonTest extends AppTest {
	private MopomonApplication app;
	private LocationManager locationManager;

	@Before
	public void logIn() throws Exception {
		app = (MopomonApplication) RuntimeEnvironment.getApplication();
		AccountSteps.logIn("tamer", "tamer123");
		// Player 1 is confirmed so that the later switch to player 9 is a real change.
		assertEquals(1, app.getPlayerId());

		// location is on, from GPS and network
		locationManager = app.getSystemService(LocationManager.class);
		// Both providers are on, so the activity can take fixes from either one.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@Test
	public void dungeonMapShowsTheDungeonsAroundThePlayer() throws Exception {
		DungeonMapActivity activity = openMap(location(-6.8900, 107.6100, 1000));
		MapView map = activity.findViewById(R.id.mapView);
		assertCentre(map, -6.8900, 107.6100);
		// Old Library and North Field are in view, East Gate just east of it
		waitFor(() -> markers(map) == 2);

		// This fix is 1000 ms newer with the same accuracy, so it replaces the first and the map
		// moves.
		shadowOf(locationManager).simulateLocation(location(-6.8905, 107.6130, 2000));
		waitFor(() -> markers(map) == 3);
		assertCentre(map, -6.8905, 107.6130);

		// zoomed out, the far Harbour Tower comes into view at the next check of the area
		map.getController().setZoom(7);
		waitFor(() -> markers(map) == 4);
	}

	@Test
	public void closedMapStopsLocationAndDungeonUpdates() throws Exception {
		shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(-6.8900, 107.6100, 1000));
		ActivityController<DungeonMapActivity> controller = Robolectric.buildActivity(DungeonMapActivity.class).setup();
		MapView map = controller.get().findViewById(R.id.mapView);
		waitFor(() -> markers(map) == 2);
		controller.pause().stop().destroy();
		// After destroy, no location listener may remain registered.
		assertTrue(shadowOf(locationManager).getRequestLocationUpdateListeners().isEmpty());
		// zoomed out after closing, no later check of the area loads the far dungeons
		map.getController().setZoom(7);
		// 3000 ms, an idle, and 500 ms more give any later area check time to run and post its
		// result. The count must stay at 2.
		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500);
		assertEquals(2, markers(map));
	}

	@Test
	public void checkInAtADungeon() throws Exception {
		// 44 m south of Old Library (radius 100), 380 m from North Field (radius 150)
		DungeonMapActivity activity = openMap(location(-6.8904, 107.6100, 1000));
		MapView map = activity.findViewById(R.id.mapView);
		waitFor(() -> markers(map) == 2);

		// North Field is 380 m away, beyond its 150 m radius, so the dialog shows out of range and
		// check-in is refused.
		Dialog dialog = tap(map, -6.8870, 107.6110);
		assertEquals("North Field", text(dialog, R.id.defaultRange));
		assertEquals("You're not in dungeon's range", text(dialog, R.id.error));
		dialog.findViewById(R.id.checkIn).performClick();
		assertEquals("Error: You're not in the dungeon's radius.", ShadowToast.getTextOfLatestToast());
		dialog.findViewById(R.id.close).performClick();

		dialog = tap(map, -6.8900, 107.6100);
		assertEquals("Old Library", text(dialog, R.id.defaultRange));
		assertEquals("You're in dungeon's range", text(dialog, R.id.error));
		dialog.findViewById(R.id.checkIn).performClick();
		// Even within range, check-in needs the position text before anything is sent.
		assertEquals("Error: Please input your current position.", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.inputLocation)).setText("Main hall");
		dialog.findViewById(R.id.checkIn).performClick();
		waitFor(() -> "Successfully checked in!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, app.getDungeonId());

		dialog.findViewById(R.id.playerList).performClick();
		assertFalse(dialog.isShowing());
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(DungeonDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1", detail.getStringExtra("dungeon_id"));
		assertEquals("Old Library", detail.getStringExtra("dungeon_name"));
		// the check-in shows in the dungeon's player list
		DungeonDetailActivity players = Robolectric.buildActivity(DungeonDetailActivity.class, detail).setup().get();
		players.findViewById(R.id.category2).performClick();
		waitFor(() -> players.getListAdapter() != null);
		assertEquals("Rumble Doomsdey - Level 2 Main hall\nGale Eagetron - Level 3 Reading room", rows(players));

		// the server's refusal is shown: it no longer knows this player
		app.setPlayerId(9);
		DungeonMapActivity stranger = openMap(location(-6.8904, 107.6100, 1000));
		MapView strangerMap = stranger.findViewById(R.id.mapView);
		waitFor(() -> markers(strangerMap) == 2);
		dialog = tap(strangerMap, -6.8900, 107.6100);
		((EditText) dialog.findViewById(R.id.inputLocation)).setText("Main hall");
		dialog.findViewById(R.id.checkIn).performClick();
		waitFor(() -> "Error: Unknown player".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, app.getDungeonId());
	}

	@Test
	public void dungeonDetailListsPlayersAndMonsters() throws Exception {
		Intent intent = new Intent(app, DungeonDetailActivity.class).putExtra("dungeon_id", "1")
				.putExtra("dungeon_name", "Old Library");
		DungeonDetailActivity activity = Robolectric.buildActivity(DungeonDetailActivity.class, intent).setup().get();
		assertEquals("Old Library", ((TextView) activity.findViewById(R.id.dungeon_name)).getText().toString());

		activity.findViewById(R.id.category2).performClick();
		waitFor(() -> activity.getListAdapter() != null);
		String players = "Gale Eagetron - Level 3 Reading room";
		assertEquals(players, rows(activity));

		activity.findViewById(R.id.category3).performClick();
		waitFor(() -> activity.getListAdapter() != null);
		assertEquals("Wild Doomsdey Level 1 A stone brute that guards old halls.\n"
				+ "Wild Eagetron Level 2 A fast metal bird that strikes first.", rows(activity));
		String monsters = rows(activity);

		// each tab keeps its list: no second load
		activity.findViewById(R.id.category2).performClick();
		// loadingDialog is read directly, which works because this test sits in the activity's
		// package.
		assertFalse(activity.loadingDialog.isShowing());
		assertEquals(players, rows(activity));
		activity.findViewById(R.id.category3).performClick();
		assertFalse(activity.loadingDialog.isShowing());
		assertEquals(monsters, rows(activity));

		activity.findViewById(R.id.back2).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aDungeonWithNoPlayersListsNone() throws Exception {
		Intent intent = new Intent(app, DungeonDetailActivity.class).putExtra("dungeon_id", "2")
				.putExtra("dungeon_name", "North Field");
		DungeonDetailActivity activity = Robolectric.buildActivity(DungeonDetailActivity.class, intent).setup().get();
		activity.findViewById(R.id.category3).performClick();
		waitFor(() -> activity.getListAdapter() != null);
		assertEquals(2, activity.getListAdapter().getCount());
		activity.findViewById(R.id.category2).performClick();
		waitFor(() -> !activity.loadingDialog.isShowing());
		assertTrue(activity.getListAdapter() == null);
	}

	@Test
	public void theBetterOfTwoLocations() {
		DungeonMapActivity activity = Robolectric.buildActivity(DungeonMapActivity.class).get();
		Location current = location(0, 0, 1_000_000);
		current.setAccuracy(50);
		assertTrue(activity.isBetterLocation(current, null));
		// more than two minutes newer wins even when far less accurate, older loses even when more accurate
		assertTrue(activity.isBetterLocation(fix("network", 120_001, 1000), current));
		assertFalse(activity.isBetterLocation(fix("network", -120_001, 1), current));
		// within two minutes: more accurate wins even when older
		assertTrue(activity.isBetterLocation(fix("network", -60_000, 40), current));
		// At equal accuracy, newer by 1 ms wins even from another provider, and older by 1 ms
		// loses.
		assertTrue(activity.isBetterLocation(fix("gps", 1, 50), current));
		assertFalse(activity.isBetterLocation(fix("network", -1, 50), current));
		// newer but less accurate: only from the same provider, and not by more than 200 m
		assertTrue(activity.isBetterLocation(fix("network", 1, 250), current));
		assertFalse(activity.isBetterLocation(fix("gps", 1, 250), current));
		assertFalse(activity.isBetterLocation(fix("network", 1, 251), current));
	}

	@Test
	public void inRangeAtTheRadius() throws Exception {
		// find the point south of Old Library exactly 100 m (its radius) away
		Location dungeon = location(-6.8900, 107.6100, 0);
		double near = 0, far = 0.01;
		for (int i = 0; i < 200; i++) {
			double middle = (near + far) / 2;
			if (location(-6.8900 - middle, 107.6100, 0).distanceTo(dungeon) < 100f) {
				near = middle;
			} else {
				far = middle;
			}
		}
		Location atRadius = location(-6.8900 - far, 107.6100, 1000);
		assertEquals(100f, atRadius.distanceTo(dungeon), 0f);

		MapView map = openMap(atRadius).findViewById(R.id.mapView);
		waitFor(() -> markers(map) > 0);
		Dialog dialog = tap(map, -6.8900, 107.6100);
		assertEquals("You're in dungeon's range", text(dialog, R.id.error));
		((EditText) dialog.findViewById(R.id.inputLocation)).setText("Gate");
		dialog.findViewById(R.id.checkIn).performClick();
		waitFor(() -> "Successfully checked in!".equals(ShadowToast.getTextOfLatestToast()));

		// a metre further is out of range
		shadowOf(locationManager).simulateLocation(location(-6.8900 - far - 0.000009, 107.6100, 2000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("You're not in dungeon's range", text(tap(map, -6.8900, 107.6100), R.id.error));
	}

	/**
	 * Every helper location is a network fix with accuracy 30. The time is in milliseconds so that
	 * isBetterLocation can compare ages.
	 */
	private Location location(double latitude, double longitude, long time) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(time);
		location.setAccuracy(30);
		return location;
	}

	/**
	 * Builds a fix at 0,0 offset by delta ms from current's 1,000,000, with the given provider and
	 * accuracy.
	 */
	private Location fix(String provider, long delta, float accuracy) {
		Location location = location(0, 0, 1_000_000 + delta);
		location.setProvider(provider);
		location.setAccuracy(accuracy);
		return location;
	}

	private DungeonMapActivity openMap(Location lastKnown) {
		// The last known location is set before setup so the new activity can start from it. The
		// idle then runs what setup posted.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, lastKnown);
		DungeonMapActivity activity = Robolectric.buildActivity(DungeonMapActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static int markers(MapView map) {
		// Takes the DungeonMapOverlay at index 1 of the overlays; its size() is the marker count.
		return ((DungeonMapOverlay) map.getOverlays().get(1)).size();
	}

	private static void assertCentre(MapView map, double latitude, double longitude) {
		// Converts the centre pixel back to a GeoPoint, whose E6 values are microdegrees, and
		// allows 1e-4 degrees of error.
		GeoPoint centre = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		assertEquals(latitude, centre.getLatitudeE6() / 1E6, 1E-4);
		assertEquals(longitude, centre.getLongitudeE6() / 1E6, 1E-4);
	}

	/** Taps the middle of the marker standing on the point and returns the dialog it opens. */
	private static Dialog tap(MapView map, double latitude, double longitude) {
		Dialog before = ShadowDialog.getLatestDialog();
		GeoPoint topLeft = map.getProjection().fromPixels(0, 0);
		GeoPoint bottomRight = map.getProjection().fromPixels(map.getWidth(), map.getHeight());
		// Places the point by linear interpolation between the projected corners. For example, a
		// longitude halfway between the left and right edges gives x = width / 2.
		float x = (float) ((longitude * 1E6 - topLeft.getLongitudeE6())
				/ (bottomRight.getLongitudeE6() - topLeft.getLongitudeE6()) * map.getWidth());
		float y = (float) ((latitude * 1E6 - topLeft.getLatitudeE6())
				/ (bottomRight.getLatitudeE6() - topLeft.getLatitudeE6()) * map.getHeight());
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y - 8, 0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Comparing with the previous latest dialog ensures this tap opened a new one.
		assertTrue(dialog != before && dialog.isShowing());
		return dialog;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String rows(DungeonDetailActivity activity) {
		// Joins each row's title, detail and sub-detail with spaces, one row per line, and
		// requires every row to have an image.
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
			PlayerMonsterRowData row = (PlayerMonsterRowData) activity.getListAdapter().getItem(i);
			assertTrue(row.getImage() != null);
			rows.append(i == 0 ? "" : "\n").append(row.getTitle()).append(' ').append(row.getDetail()).append(' ')
					.append(row.getSubDetail());
		}
		return rows.toString();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Idles once before the first check, then sleeps 20 ms and idles between checks. Fails
		// once 5000 ms have passed.
		long end = System.currentTimeMillis() + 5000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
