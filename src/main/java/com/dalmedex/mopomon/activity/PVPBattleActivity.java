/*
 * Runs a two-player battle over Bluetooth on top of BattleActivity and keeps both devices in step
 * by swapping short text messages. Each message has the form "type|round|payload...^".
 * onMessageReceived splits a read buffer on '^' and routes gesture, shake and sync messages to the
 * enemy monster or to the sync flags. A round or an animation phase goes ahead only once a local
 * sync has been sent and the peer's sync has arrived. The two flags are then cleared together.
 * When the game ends, the result is posted over HTTP on an AsyncTask, and the returned experience
 * is counted up on screen by a timer.
 */
package com.dalmedex.mopomon.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dalmedex.mopomon.component.Monster;
import com.dalmedex.mopomon.thread.BluetoothService;
import com.dalmedex.mopomon.utility.MopomonApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.sensor.accelerometer.AccelerometerData;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PVPBattleActivity extends BattleActivity {

	/**
	 * Values of msg.what sent to bluetoothServiceHandler.
	 */
	private static final int MESSAGE_STATE_CHANGE = 1;
	private static final int MESSAGE_READ = 2;
	/**
	 * First field of every Bluetooth message; selects the branch in onMessageReceived.
	 */
	private static final int BLUETOOTH_GESTURE = 0;
	private static final int BLUETOOTH_SHAKE = 1;
	private static final int BLUETOOTH_SYNC = 2;
	/**
	 * Third field of a sync message. A gesture-end sync also carries the gesture time as a fourth
	 * field, so it splits into 4 parts, while the other syncs split into 3.
	 */
	private static final int SYNC_GESTURE_END = 0;
	private static final int SYNC_ANIMATION_END = 1;
	private static final int SYNC_GAME_END = 2;
	/**
	 * Handshake flags for the round start. startRound goes ahead only when both are set, then
	 * clears both.
	 */
	private boolean roundSyncReceived = false;
	private boolean roundSyncSent = false;
	/**
	 * Same handshake for the step from gesture to animation, checked by startAnimation.
	 */
	private boolean gestureSyncReceived = false;
	private boolean gestureSyncSent = false;
	/**
	 * Once the peer reports game end, later animation and gesture syncs are ignored.
	 */
	private boolean endSyncReceived = false;
	private boolean isConnected = false;
	private BluetoothService bluetoothService;
	private BluetoothAdapter bluetoothAdapter;
	private String enemyBluetoothAddress;

	@Override
	public Engine onLoadEngine() {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothService = new BluetoothService(getApplicationContext(), bluetoothServiceHandler);
		bluetoothService.start();

		final Intent intent = getIntent();
		// getExtras() must not be null, so the launching intent has to supply all three keys.
		enemyBluetoothAddress = intent.getExtras().getString("bluetooth_address");
		isInitiator = intent.getExtras().getBoolean("initiator_flag");
		enemyMopomonId = intent.getExtras().getInt("monster_data");
		playerMopomonId = ((MopomonApplication) getApplication()).getMopomonId();
		return super.onLoadEngine();
	}

	@Override
	public void onLoadComplete() {
		// Only the initiator dials out, after 6000 ms; the other device waits in the service
		// started in onLoadEngine. The timer cancels itself after its one run.
		if(isLoadingComplete && isInitiator) {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					bluetoothService.connect(bluetoothAdapter.getRemoteDevice(enemyBluetoothAddress));
					timer.cancel();
				}
			}, 6000);
		}
	}

	/**
	 * Created while the activity is constructed, so messages are handled on that thread's looper,
	 * not on the Bluetooth threads.
	 */
	private final Handler bluetoothServiceHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch(msg.what) {

			// State Changed
			case MESSAGE_STATE_CHANGE:
				switch(msg.arg1) {
				case BluetoothService.STATE_CONNECTED:
					PVPBattleActivity.this.onConnected();
					break;
				case BluetoothService.STATE_NONE:
					PVPBattleActivity.this.onDisconnected();
					break;
				}
				break;

			// Receive message from enemy
			case MESSAGE_READ:
				// arg1 is the number of bytes actually read; the buffer may be longer. The bytes
				// are decoded with the platform default charset.
				PVPBattleActivity.this.onMessageReceived(
					new String((byte[]) msg.obj, 0, msg.arg1), true);
			}
		}
	};

	private void onConnected() {

		isConnected = true;

		// The scene is built and play starts only on the first connection. Our round sync is sent
		// at once, and startRound then waits for the peer's sync.
		if(gameStatus != GAME_RUNNING) {
			gameEngine.setScene(onAssetsLoaded());

			gameStatus = GAME_RUNNING;

			bluetoothService.write((BLUETOOTH_SYNC + "|" + round + "|" + SYNC_ANIMATION_END + "^").getBytes());
			roundSyncSent = true;
			startRound();
		}
	}

	private void onDisconnected() {
		isConnected = false;
		finish();
	}

	private void onMessageReceived(String received, boolean check) {
		// Any incoming data counts as a connection, so a sync can be handled even if the
		// state-change message has not been processed yet.
		if(!isConnected) {
			isConnected = true;
		}

		String[] info = null;
		String[] text = null;
		try {

			// With check set, the buffer may hold several messages and only the first is parsed
			// here. For "2|1|1^0|1|500|ab|30^", info is ["2","1","1"] and the rest is handled by
			// the recursive call below. A trailing '^' leaves text.length at 1, because split
			// drops trailing empty strings.
			if(check) {
				text = received.split("\\^");
				info = text[0].split("\\|");
			}
			else {
				info = received.split("\\|");
			}

			switch(Integer.parseInt(info[0])) {
			case BLUETOOTH_GESTURE:
				// Gesture fields are round, time, code and damage. The damage is applied only when
				// the code names one of the enemy's skills.
				enemyGestureTime = Integer.parseInt(info[2]);
				enemyGestureCode = info[3];

				if(enemyMopomon.getSkill(enemyGestureCode) != null) {
					enemyMopomon.setLastSkillDamage(Integer.parseInt(info[4]));
				}
				break;

			case BLUETOOTH_SHAKE:
				enemyMopomon.setCurrentED(Integer.parseInt(info[2]));
				break;

			case BLUETOOTH_SYNC:
				switch(Integer.parseInt(info[2])) {

				case SYNC_ANIMATION_END:
					if(!endSyncReceived && info.length == 3) {
						roundSyncReceived = true;
						startRound();
					}
					break;

				case SYNC_GESTURE_END:
					if(!endSyncReceived && info.length == 4) {
						gestureSyncReceived = true;
						startAnimation();
					}
					break;

				case SYNC_GAME_END:
					endSyncReceived = true;
				}
				break;
			}
			// Handles the next message in the same buffer. Because this sits inside the try, a
			// parse failure drops every message after the bad one.
			if(check && text.length > 1) {
				onMessageReceived(received.substring(received.indexOf('^') + 1), true);
			}
		}
		catch(final Exception e) {
			Log.e("PVP", "onMessageReceived(): " + e.getMessage());
		}
	}

	@Override
	protected void onDestroy() {
		bluetoothService.stop();
		super.onDestroy();
	}

	@Override
	public void onAccelerometerChanged(AccelerometerData pAccelerometerData) {
		super.onAccelerometerChanged(pAccelerometerData);

		// Sends the player's current ED to the peer on every shake the base class detects.
		if(isShaked) {
			bluetoothService.write((BLUETOOTH_SHAKE + "|" + round + "|" + playerMopomon.getCurrentED() + "^").getBytes());
		}
	}

	@Override
	public void onMonsterAnimationEnd(Monster monster, int status) {

		switch(status) {
		case GAME_RUNNING:

			// Runs after the first mover's animation. If the player went first and the enemy has a
			// valid skill, the enemy animates next. Otherwise both turns are done, so the round
			// sync is sent.
			if(monster.equals(playerMopomon)) {

				if(isPlayerGoFirst && enemyMopomon.getSkill(enemyGestureCode) != null) {
					enemyMopomon.animateLastSkill();
				}
				else {
					bluetoothService.write((BLUETOOTH_SYNC + "|" + round + "|" + SYNC_ANIMATION_END + "^").getBytes());
					roundSyncSent = true;
					startRound();
				}
			}
			else if(monster.equals(enemyMopomon)) {

				if(!isPlayerGoFirst && playerMopomon.getSkill(playerGestureCode) != null) {
					playerMopomon.animateLastSkill();
				}
				else {
					bluetoothService.write((BLUETOOTH_SYNC + "|" + round + "|" + SYNC_ANIMATION_END + "^").getBytes());
					roundSyncSent = true;
					startRound();
				}
			}
			else {
				Log.e("MopomonBattle", "onMonsterAnimationEnd() | Wrong monster comparison logic");
				break;
			}
			break;
		case GAME_END:
			// Tells the peer the game is over so it ignores further syncs. The win flag is whether
			// the monster that finished is the player's.
			bluetoothService.write((BLUETOOTH_SYNC + "|" + round + "|" + SYNC_GAME_END + "^").getBytes());
			endGame(monster.equals(playerMopomon));
			break;
		}
	}

	@Override
	public synchronized void endGame(boolean isPlayerWin) {
		super.endGame(isPlayerWin);
		preSubmitBattleResult();
	}

	@Override
	public synchronized void startRound() {
		// Reached from local callbacks and from received syncs, hence synchronized. If the peer's
		// sync arrives before ours was sent, this only replies with our sync. The round begins on
		// a call where both flags are already set, and clearing them readies the next round.
		if(isConnected && roundSyncReceived) {
			if(!roundSyncSent) {
				bluetoothService.write((BLUETOOTH_SYNC + "|" + round + "|" + SYNC_ANIMATION_END + "^").getBytes());
				roundSyncSent = true;
			}
			else {
				roundSyncSent = false;
				roundSyncReceived = false;
				super.startRound();
			}
		}
	}

	@Override
	protected synchronized void onGestureEnd() {
		super.onGestureEnd();

		// Sent at most once per phase; startAnimation resets gestureSyncSent.
		if(!gestureSyncSent) {
			bluetoothService.write((BLUETOOTH_SYNC + "|" + round + "|" + SYNC_GESTURE_END + "|" + playerGestureTime + "^").getBytes());
			gestureSyncSent = true;
		}
	}

	@Override
	public synchronized void startAnimation() {
		if(isConnected && gestureSyncReceived) {
			if(!gestureSyncSent) {
				bluetoothService.write((BLUETOOTH_SYNC + "|" + round + "|" + SYNC_GESTURE_END + "|" + playerGestureTime + "^").getBytes());
				gestureSyncSent = true;
			}
			else {
				gestureSyncSent = false;
				gestureSyncReceived = false;

				// The faster gesture (lower time) goes first. Ties are broken by level, then by
				// speed sum, then in the initiator's favour. Both devices see mirrored values, so
				// they agree. For example, with times 800 and 800, levels 5 and 5, and speed sums
				// 12 and 10, this device goes first and the peer, seeing 10 < 12, goes second.
				if(playerGestureTime < enemyGestureTime) {
					isPlayerGoFirst = true;
				}
				else if(playerGestureTime > enemyGestureTime) {
					isPlayerGoFirst = false;
				}
				else {
					if(playerMopomon.getLevel() > enemyMopomon.getLevel()) {
						isPlayerGoFirst = true;
					}
					else if(playerMopomon.getLevel() < enemyMopomon.getLevel()) {
						isPlayerGoFirst = false;
					}
					else {
						if(playerMopomon.getSpeedSum() > enemyMopomon.getSpeedSum()) {
							isPlayerGoFirst = true;
						}
						else if(playerMopomon.getSpeedSum() < enemyMopomon.getSpeedSum()) {
							isPlayerGoFirst = false;
						}
						else {
							if(isInitiator) {
								isPlayerGoFirst = true;
							}
							else {
								isPlayerGoFirst = false;
							}
						}
					}
				}

				// If the first mover has no valid skill, there is nothing to animate, so the round
				// sync is sent at once.
				if(isPlayerGoFirst) {
					if(playerMopomon.getSkill(playerGestureCode) != null) {
						playerMopomon.animateLastSkill();
					}
					else {
						bluetoothService.write((BLUETOOTH_SYNC + "|" + round + "|" + SYNC_ANIMATION_END + "^").getBytes());
						roundSyncSent = true;
						startRound();
					}
				}
				else {
					if(enemyMopomon.getSkill(enemyGestureCode) != null) {
						enemyMopomon.animateLastSkill();
					}
					else {
						bluetoothService.write((BLUETOOTH_SYNC + "|" + round + "|" + SYNC_ANIMATION_END + "^").getBytes());
						roundSyncSent = true;
						startRound();
					}
				}
			}
		}
	}

	@Override
	public synchronized void onGesturePointRelease() {
		super.onGesturePointRelease();

		// The gesture, with its time and damage, is sent only once the base class marks it
		// complete.
		if(isGestureComplete) {
			bluetoothService.write((BLUETOOTH_GESTURE + "|" + round + "|" + playerGestureTime + "|" + playerGestureCode + "|" + playerMopomon.getLastSkillDamage() + "^").getBytes());
		}
	}

	private void preSubmitBattleResult() {
		final List<BasicNameValuePair> parameter = new ArrayList<BasicNameValuePair>();
		final int playerId = ((MopomonApplication) getApplicationContext()).getPlayerId();
		final int dungeonId = ((MopomonApplication) getApplicationContext()).getDungeonId();

		// Each id is right-aligned to ten characters and the spaces become zeros, so 42 becomes
		// "0000000042".
		parameter.add(new BasicNameValuePair("id", String.format("%10s", battleId).replace(' ', '0')));
		parameter.add(new BasicNameValuePair("home_mopomon_id", String.format("%10s", playerMopomonId).replace(' ', '0')));
		parameter.add(new BasicNameValuePair("player_id", String.format("%10s", playerId).replace(' ', '0')));
		parameter.add(new BasicNameValuePair("mopomon_id", String.format("%10s", playerMopomonId).replace(' ', '0')));
		parameter.add(new BasicNameValuePair("away_mopomon_id", String.format("%10s", enemyMopomonId).replace(' ', '0')));
		parameter.add(new BasicNameValuePair("method", "complete"));
		parameter.add(new BasicNameValuePair("dungeon_id", String.format("%10s", dungeonId).replace(' ', '0')));

		try {
			// The request is built here and executed off the UI thread by the task.
			final HttpPost httpPost = new HttpPost("http://battle-server.example/api/battle/pvp");
			httpPost.setEntity(new UrlEncodedFormEntity(parameter, "UTF-8"));

			final SubmitBattleResultTask async = new SubmitBattleResultTask();
			async.execute(httpPost);
		}
		catch(final UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}

	private class SubmitBattleResultTask extends AsyncTask<HttpPost, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(HttpPost... httpPosts) {

			JSONObject json = null;
			// Any failure leaves json null, which postSubmitBattleResult reports as no response.
			for(final HttpPost httpPost : httpPosts) {

				final DefaultHttpClient httpClient = new DefaultHttpClient();

				try {
					final HttpResponse response = httpClient.execute(httpPost);
					final InputStream is = response.getEntity().getContent();
					final BufferedReader buffer = new BufferedReader(new InputStreamReader(is));
					final StringBuffer sb = new StringBuffer("");
					String line = "";

					while((line = buffer.readLine()) != null) {
						sb.append(line);
					}
					buffer.close();

					json = new JSONObject(sb.toString());
				}
				catch(final Exception e) {
				}
				finally {
					// Runs on success and on failure, so the client's connections are always
					// released.
					httpClient.getConnectionManager().shutdown();
				}
			}
			return json;
		}

		@Override
		protected void onPostExecute(final JSONObject json) {
			// onPostExecute runs on the UI thread, so toasts and text changes are allowed here.
			postSubmitBattleResult(json);
		}
	}

	private void postSubmitBattleResult(final JSONObject json) {
		if(json != null) {
			try {
				final String errorText = json.getString("error_text");
				// An empty error_text means success; any other text is shown as a toast. A missing
				// key throws a JSONException, which is ignored.
				if(errorText.equals("")) {
					final JSONObject data = json.getJSONObject("data");
					final int exp = data.getInt("experience");
					final int evoExp = data.getInt("evolution_experience");
					final int level = data.getInt("level");
					final int evoLevel = data.getInt("evolution_level");
					final int ap = data.getInt("ap");
					final int sp = data.getInt("sp");

					// The old level is compared before updateLevel replaces it.
					if(playerMopomon.getLevel() < level) {
						levelUpText.setText("Level Up!");
					}
					else {
						levelUpText.setText("");
					}

					playerMopomon.updateLevel(playerMopomonId, level, evoLevel, exp, evoExp, ap, sp);

					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {

						// Counts up in about 60 steps of 40 ms. For exp = 130 the step is
						// ceil(2.17) = 3, so the counter goes 3, 6, ... 129, and the next tick
						// clamps it to 130. For exp = 0 the step is 0 and the first tick sets the
						// counter to 0.
						private int expInterval = (int) Math.ceil((float) exp / 60);
						private int evoExpInterval = (int) Math.ceil((float) evoExp / 60);
						private int expCounter = 0;
						private int evoExpCounter = 0;
						@Override
						public void run() {
							if(exp - (expCounter + expInterval) <= 0) {
								expCounter = exp;
							}
							else {
								expCounter += expInterval;
							}

							if(evoExp - (evoExpCounter + evoExpInterval) <= 0) {
								evoExpCounter = evoExp;
							}
							else {
								evoExpCounter += evoExpInterval;
							}

							// The timer stops once both counters reach their targets; this tick
							// still posts the final values.
							if(exp == expCounter && evoExp == evoExpCounter) {
								timer.cancel();
							}

							// The TimerTask runs on the timer's own thread, so the views are
							// updated on the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									experienceText.setText("EXP : " + expCounter);
									evoExperienceText.setText("EVO EXP : " + evoExpCounter);
								}
							});
						}
					}, 0, 40);
				}
				else {
					Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
				}
			}
			catch(final JSONException e) {
			}
		}
		else {
			Toast.makeText(getApplicationContext(), "No response from server. Please check internet connection.", Toast.LENGTH_SHORT).show();
		}
	}
}
