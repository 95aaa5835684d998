/*
 * Shows the login screen, restores remembered credentials from a local database session, plays
 * menu music and sends a hashed login request to the server on a background HttpService. onCreate
 * picks a layout, reads or creates the session row, and prepares sounds, music and a spinner
 * dialog. onClick checks the inputs, builds the hashed password and starts the request with an
 * Intent that targets this activity. The reply comes back through onNewIntent, which stores the
 * player and token on the application object, syncs the mopomon and its skills into the local
 * database, then opens the next screen and finishes.
 */
package com.dalmedex.mopomon.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.dalmedex.mopomon.model.DatabaseHelper;
import com.dalmedex.mopomon.thread.HttpService;
import com.dalmedex.mopomon.utility.MopomonApplication;
import com.dalmedex.mopomon.utility.PostData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.anddev.andengine.util.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuLoginActivity extends Activity implements OnClickListener {

	private EditText usernameInput, passwordInput;
	private Button loginButton, signUpButton;
	private CheckBox checkbox;
	/**
	 * Reused for each query; every use closes it before the database is closed.
	 */
	private Cursor cursor;
	private DatabaseHelper dataBase;
	private ProgressDialog loadingDialog;
	private String hashedPassword;
	
	// sound effect and background music
	private SoundPool soundEffect;
	/**
	 * Key 1 holds the SoundPool id of the back sound, key 2 the enter sound; onClick plays them by
	 * these keys.
	 */
	private HashMap<Integer, Integer> soundMap;
	private AudioManager  audioManager;
	private MediaPlayer backSound;
	/**
	 * Fraction of the maximum music volume, from 0 to 1; it is read once in onCreate and used for
	 * every sound effect.
	 */
	private float volume;
	private float streamVolumeCurrent;
	private float streamVolumeMax;
	
	// encryption testing
	private String base_string = "This is a test string";
    private String key = "gondai";
    /**
     * Holds the Base64 HMAC computed in onCreate.
     */
    String retVal = "";
    
    // display metrics
    DisplayMetrics displayMetrics;
    /**
     * densityDpi value that, with the pixel size, chooses the login layout.
     */
    int density;
    int widthPixels, heightPixels;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		density = displayMetrics.densityDpi;
		widthPixels = displayMetrics.widthPixels;
		heightPixels = displayMetrics.heightPixels;
		
		Log.d("MopomonLogin", "menulogin density: " +density);
		Log.d("MopomonLogin", "menulogin width: " +displayMetrics.widthPixels);
		Log.d("MopomonLogin", "menulogin height: " +displayMetrics.heightPixels);
		
		// High density uses the 240 layout and low density the 120 layout; any other density gets
		// the tablet layout only when both sides are large enough, so 1280x800 loads the tablet
		// layout and 800x480 loads the 240 layout.
		if (density == DisplayMetrics.DENSITY_HIGH) {
			setContentView(R.layout.login_layout_240);
		} else if (density == DisplayMetrics.DENSITY_LOW) {
			setContentView(R.layout.login_layout_120);
		} else {
			if (widthPixels >= 1024 && heightPixels >= 752) {
				// assume this is tablet and load big interface
				setContentView(R.layout.login_layout_tablet);
			} else {
				setContentView(R.layout.login_layout_240);
			}
		}
		
		dataBase = new DatabaseHelper(getApplicationContext());
    	// A failed create is only logged, and openDataBase still runs afterwards.
    	if (!dataBase.checkDataBase()) {
    		try {
    			dataBase.createDataBase();
    		} catch (IOException e) {
    			Log.d("MopomonLogin", "Failed to create new database.");
    		}
    	}
        dataBase.openDataBase();
        
        usernameInput = (EditText)findViewById(R.id.userIdText);
        passwordInput = (EditText)findViewById(R.id.userPasswordText);
        signUpButton = (Button)findViewById(R.id.SignUpButton);
        loginButton = (Button)findViewById(R.id.LoginButton);
        signUpButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        
        // With no session row one is created; otherwise the first row's username and password fill
        // the fields.
        cursor = dataBase.getSession();
	    Log.d("MopomonLogin", "Session count: " +cursor.getCount());
	    if (cursor.getCount() == 0) {
	    	// create session
	    	dataBase.createSession();
	    } else {
	    	if (cursor.moveToNext()) {
	    		// set session
	    		usernameInput.setText(cursor.getString(cursor.getColumnIndex("username")));
	        	passwordInput.setText(cursor.getString(cursor.getColumnIndex("password")));
	        	
	        	Log.d("MopomonLogin", "Username: " +cursor.getString(cursor.getColumnIndex("username")));
	    	}
	    }
        // The database is closed at once; every later use opens and closes it around its own
        // calls.
        cursor.close();
        dataBase.close();
        
        // set checkbox
        checkbox = (CheckBox)findViewById(R.id.CheckBoxButton);
        // The checked state itself comes from the layout; this line only sets the drawable.
        checkbox.setButtonDrawable(R.drawable.checkbox_on);
        checkbox.setOnClickListener(new OnClickListener() {
        	// Each toggle writes at once: checked saves the current field values, unchecked
        	// overwrites the session with empty strings so nothing stays remembered.
        	public void onClick(View view) {
        		// user clicked checkbox
        		if (((CheckBox) view).isChecked()) {
        			checkbox.setButtonDrawable(R.drawable.checkbox_on);
        			Log.d("MopomonLogin", "Checkbox ON: " +usernameInput.getText());
        			dataBase.openDataBase();
        			dataBase.setSession(String.valueOf(usernameInput.getText()), String.valueOf(passwordInput.getText()));
        			dataBase.close();
        		} else {
        			checkbox.setButtonDrawable(R.drawable.checkbox_off);
        			Log.d("MopomonLogin", "Checkbox OFF: " +usernameInput.getText());
        			dataBase.openDataBase();
        			dataBase.setSession("", "");
        			dataBase.close();
        		}
        	}
    	});
        
        // set sound effect and background music
        soundEffect = new SoundPool(4,AudioManager.STREAM_MUSIC,100);
        soundMap = new HashMap<Integer, Integer>();
        soundMap.put(1, soundEffect.load(getApplicationContext(), R.raw.back, 1));
        soundMap.put(2, soundEffect.load(getApplicationContext(), R.raw.enter, 1));
        audioManager = (AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE);
        streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
        streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // For example, a current volume of 6 out of a maximum of 15 gives 0.4 for both channels.
        volume = streamVolumeCurrent/streamVolumeMax;
        // create returns null when the player cannot be built, so every later use of backSound
        // checks for null.
        backSound = MediaPlayer.create(this, R.raw.intro);
        if (backSound != null) {
        	backSound.setLooping(true);
        	backSound.start();
        }
        
        // testing encryption
        try {
            // HMAC-SHA256 of base_string with key as UTF-8 bytes, Base64-encoded into retVal and
            // logged; base_string uses the platform default charset, and each failure is only
            // logged.
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret = new SecretKeySpec(key.getBytes("UTF-8"), mac.getAlgorithm());
            mac.init(secret);
            byte[] digest = mac.doFinal(base_string.getBytes());
            retVal = Base64.encodeToString(digest, 0);
            Log.d("MopomonLogin", retVal);
        } catch (NoSuchAlgorithmException e) {
        	Log.d("MopomonLogin", "Error in encryption: " +e.getMessage());
        } catch (UnsupportedEncodingException e) {
        	Log.d("MopomonLogin", "Error in encryption: " +e.getMessage());
        } catch (InvalidKeyException e) {
        	Log.d("MopomonLogin", "Error in encryption: " +e.getMessage());
        }
        
        // The spinner cannot be cancelled by the user; it is shown on login and dismissed only by
        // onNewIntent or when starting the request throws.
        loadingDialog = new ProgressDialog(this);
		loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(1));
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setMessage("Please Wait...");
		loadingDialog.setCancelable(false);
		loadingDialog.setIndeterminate(true);
		loadingDialog.getWindow().setGravity(Gravity.CENTER);
	}
	
	/**
	 * Returns the SHA-256 of the string's default-charset bytes as 64 lowercase hex characters.
	 */
	public String hash(String code) {
        MessageDigest md = null;
        try {
                md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
        }
        md.reset();

        
        byte[] bytes = md.digest(code.getBytes());
        return bin2hex(bytes).toLowerCase();
    }

    /**
     * BigInteger with signum 1 reads the bytes as unsigned, and the zero-padded width of two
     * characters per byte keeps leading zeros, so {0x00, 0x0A} gives "000A" rather than "A".
     */
    static String bin2hex(byte[] data) {
        return String.format("%0" + (data.length*2) + "X", new BigInteger(1, data));
    }
	
	/**
	 * The sign-up button plays the back sound and opens the registration page in a browser; the
	 * login button runs validation and the request.
	 */
	@SuppressWarnings("deprecation")
	public void onClick(View view) {
		if (view.equals(signUpButton)) {
			soundEffect.play(soundMap.get(1), volume, volume, 1, 0, 1f);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://www.monster-game.example/register"));
			startActivity(i);
		} else if (view.equals(loginButton)) {
			// check whether username and password is filled
			if (String.valueOf(usernameInput.getText()).equals("")) {
				// The username is checked first, so only one toast appears when both fields are
				// empty.
				Toast.makeText(getApplicationContext(), "Please fill Username",Toast.LENGTH_SHORT).show();
			} else if (String.valueOf(passwordInput.getText()).equals("")) {
				Toast.makeText(getApplicationContext(), "Please fill Password",Toast.LENGTH_SHORT).show();
			} else {
				loadingDialog.show();
				soundEffect.play(soundMap.get(2), volume, volume, 1, 0, 1f);
				
				// The session is saved before the request is sent whenever the box is checked.
				if (checkbox.isChecked()) {
        			dataBase.openDataBase();
        			dataBase.setSession(String.valueOf(usernameInput.getText()), String.valueOf(passwordInput.getText()));
        			dataBase.close();
				}
				
				
				// The same date string goes into the hash and into the posted data.
				SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
				String date = dt.format(Calendar.getInstance().getTime());
				// The result is SHA-256 of two 64-character hex hashes joined into 128 characters,
				// the password's and the date's, so the plain password is never posted.
				hashedPassword = hash(hash(String.valueOf(passwordInput.getText())) + hash(date));
				List<PostData> poolData = new ArrayList<PostData>();
				poolData.add(new PostData("method", "insert"));
				poolData.add(new PostData("username", String.valueOf(usernameInput.getText())));
				poolData.add(new PostData("password", hashedPassword));
				poolData.add(new PostData("date", date));
				
				Log.d("MopomonLogin", "Date : " +date);
				
				try {
					// SINGLE_TOP makes an intent aimed at this activity, while it is on top,
					// arrive in onNewIntent on this instance instead of starting a new one.
					Intent notificationIntent = new Intent(this, MenuLoginActivity.class);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					HttpService httpService = new HttpService(this, notificationIntent, 0, "http://www.monster-game.example/api/player/login", 1, poolData, true);
					httpService.start();
					Log.d("MopomonLogin", "Request HTTP service for login process");
				} catch (Exception e) {
					loadingDialog.dismiss();
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
    /**
     * Stopping here leaves the player unprepared, which onRestart relies on before it plays again.
     */
    @Override
	public void onStop() {
    	if (backSound != null) {
    		backSound.stop();
    	}
		super.onStop();
	}
    
    @Override
	public void onRestart() {
		super.onRestart();
		// stop() leaves the player unprepared, so it is prepared again before the music resumes.
		if (backSound != null) {
			try {
				backSound.prepare();
			} catch (IOException e) {
				e.printStackTrace();
			}
			backSound.start();
		}
	}
    
    /**
     * Both players are released here; backSound may be null, but soundEffect is always created in
     * onCreate.
     */
    @Override
	protected void onDestroy() {
    	if (backSound != null) {
    		backSound.release();
    	}
    	soundEffect.release();
		super.onDestroy();
	}
    
    /**
     * Receives the server reply stored in the HTTP_RESPONSE extra.
     */
    protected void onNewIntent(Intent intent) {
		String response = intent.getStringExtra("HTTP_RESPONSE");
		Log.d("MopomonLogin", "Server response: "+response);
		JSONObject jsonObject;
		// An empty reply is treated as having no connection.
		if (response.equals("")) {
			Toast.makeText(getApplicationContext(), "Internet is not connected", Toast.LENGTH_LONG).show();
			loadingDialog.dismiss();
		} else {
			try {
				jsonObject = new JSONObject(response);
				
				// An empty error_text means success; any other text is shown to the user as the
				// failure reason.
				String message = jsonObject.getString("error_text");
				
				if (message.equals("")) {
					
					// On success the session is saved again, so the remembered values match the
					// ones that logged in.
					if (checkbox.isChecked()) {
						Log.d("MopomonLogin", "Checkbox ON - "+usernameInput.getText());
	        			dataBase.openDataBase();
	        			dataBase.setSession(String.valueOf(usernameInput.getText()), String.valueOf(passwordInput.getText()));
	        			dataBase.close();
	        		}
					
					Intent nextScreen;
					Log.d("MopomonLogin", "Login OK. ID and Password match");
						
					// player_id arrives as a string and is parsed before it is stored; the token
					// and ids go on the application object, where other screens can read them.
					JSONObject data = jsonObject.getJSONObject("data");
					// set player and token
					int playerId = Integer.parseInt(data.getString("player_id"));
					
					((MopomonApplication)this.getApplication()).setPlayerId(playerId);
					((MopomonApplication)this.getApplication()).setLoginToken(data.getString("token"));
					// isNull is true both when the key is missing and when it holds JSON null;
					// either case sends the player to monster selection.
					if (!data.isNull("mopomon")) {
						Log.d("MopomonLogin", "Mopomon in server exists");
						JSONObject mopomon = data.getJSONObject("mopomon");
						// Kept for the skill calls below.
						int id = mopomon.getInt("id");
						((MopomonApplication)this.getApplication()).setMopomonId(mopomon.getInt("id"));
						((MopomonApplication)this.getApplication()).setMonsterId(mopomon.getInt("monster_id"));
						
						Log.d("MopomonLogin", "Mopomon ID from Server : " +mopomon.getString("id"));
						Log.d("MopomonLogin", "Monster ID from Server : " +mopomon.getString("monster_id"));
						
						dataBase.openDataBase();
						// The local row is inserted when no row with this id exists and updated
						// otherwise; the insert passes a fixed 0 in its fifth argument, and the
						// update keys the row by the id as a string.
						cursor = dataBase.getMopomonUser(mopomon.getInt("id"));
						if (cursor.getCount() == 0) {
							Log.d("MopomonLogin", "Mopomon in local does not exist");
							dataBase.insertMopomon(mopomon.getInt("id"), mopomon.getInt("monster_id"), mopomon.getInt("player_id"), 
										mopomon.getString("name"), 0, mopomon.getInt("level"), mopomon.getInt("evolution_level"), 
										mopomon.getInt("experience"), mopomon.getInt("evolution_experience"), mopomon.getInt("str"), 
										mopomon.getInt("int"), mopomon.getInt("vit"), mopomon.getInt("dex"), 
										mopomon.getInt("spd"), mopomon.getInt("sta"), mopomon.getInt("equipment_rear"), 
										mopomon.getInt("equipment_side"), mopomon.getInt("equipment_bottom"), mopomon.getInt("bonus_str"), 
										mopomon.getInt("bonus_dex"), mopomon.getInt("bonus_int"), mopomon.getInt("bonus_vit"), 
										mopomon.getInt("bonus_spd"), mopomon.getInt("bonus_sta"), mopomon.getInt("ap"), 
										mopomon.getInt("sp"));
						} else {
							Log.d("MopomonLogin", "Mopomon in local exists");
							dataBase.updateMopomon(mopomon.getString("id"), mopomon.getInt("level"), mopomon.getInt("evolution_level"), 
									mopomon.getInt("experience"), mopomon.getInt("evolution_experience"), mopomon.getInt("str"), 
									mopomon.getInt("int"), mopomon.getInt("vit"), mopomon.getInt("dex"), 
									mopomon.getInt("spd"), mopomon.getInt("sta"), mopomon.getInt("equipment_rear"), 
									mopomon.getInt("equipment_side"), mopomon.getInt("equipment_bottom"), mopomon.getInt("bonus_str"), 
									mopomon.getInt("bonus_dex"), mopomon.getInt("bonus_int"), mopomon.getInt("bonus_vit"), 
									mopomon.getInt("bonus_spd"), mopomon.getInt("bonus_sta"), mopomon.getInt("ap"), 
									mopomon.getInt("sp"));
						}
						cursor.close();
						
						JSONArray array = mopomon.getJSONArray("skill");
						// If any local skills exist for this mopomon, each server skill is passed
						// to the update call; otherwise every skill is inserted along with its
						// mopomon_skill_id.
						cursor = dataBase.getListSkill(mopomon.getInt("id"));
						if (cursor.getCount() > 0) {
							Log.d("MopomonLogin", "Updating current mopomon skills");
							JSONObject skill;
							for (int j=0; j<array.length(); j++) {
								skill = array.getJSONObject(j);
								dataBase.updateMopomonSkill(id, 
										Integer.parseInt(skill.getString("skill_id")), 
										Integer.parseInt(skill.getString("mopomon_skill_level")));
							}
						} else {
							Log.d("MopomonLogin", "Inserting new mopomon skills");
							JSONObject skill;
							for (int j=0; j<array.length(); j++) {
								skill = array.getJSONObject(j);
								dataBase.insertMopomonSkill(id, 
										skill.getInt("skill_id"), 
										skill.getInt("mopomon_skill_level"),
										skill.getInt("mopomon_skill_id"));
							}
						}
						cursor.close();
						
						// The database is closed before the screen changes; the music is stopped
						// so it does not carry over.
						dataBase.close();
						
						loadingDialog.dismiss();
						if (backSound != null) {
				    		backSound.stop();
				    	}
						// A mopomon that is already known leads to the main menu.
						nextScreen = new Intent(this, MainMenuActivity.class);
						startActivity(nextScreen);
					} else {
						dataBase.close();
						
						loadingDialog.dismiss();
						if (backSound != null) {
				    		backSound.stop();
				    	}
						nextScreen = new Intent(this, MonsterSelectionActivity.class);
						startActivity(nextScreen);
					}
					
					// finish runs on both success paths, so pressing back does not return to the
					// login screen.
					finish();
				} else {
					// A server-side failure leaves the user on the login screen with the fields
					// intact.
					loadingDialog.dismiss();
						
					Log.d("MopomonLogin", "Login failure");
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
				
			} catch (JSONException e) {
				// A malformed reply or a missing key lands here; it dismisses the spinner and
				// shows the parser's message.
				loadingDialog.dismiss();
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}
}
