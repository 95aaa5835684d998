/*
 * Lets the player pick a monster from a scrolling gallery built from database rows, then opens the
 * stat editor for that monster. onCreate reads the monster count, sizes parallel arrays (id, name,
 * picture, base type, element icon) to it, fills them from the monster list query and hands them
 * to ImageAdapter, which reads the same arrays by gallery position. The selection listener records
 * the centred position, and a click on that same position plays a confirm sound, stops the music
 * and starts the stat editor with action "set". Background music stops in onStop, is prepared and
 * restarted in onRestart, and is released with the sound pool in onDestroy.
 */
package com.dalmedex.mopomon.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmedex.mopomon.model.DatabaseHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class MonsterSelectionActivity extends Activity {
	
	private Cursor cursor;
	private DatabaseHelper dataBase;
	private Bitmap[] imageId;	//ID gambar monster
	private Bitmap[] elementIcon;	//elemen monster
	/**
	 * Values 0, 1 and 2 pick a frame background in getView; any other value leaves the frame with
	 * its layout's default background.
	 */
	private int[] baseType; //menampung ID base type
	private int density; //menyimpan nilai densitas
	private DisplayMetrics displayMetrics;
			
	private String[] idMonster;	//ID monster
	private String[] monsterName;	//nama monster
	/**
	 * Sizes every per-monster array, so the list query must return no more rows than this count,
	 * since index is never bounds-checked.
	 */
	private int numberOfMonster;	//banyaknya monster yang ada
	private int index;	//indeks monster
	private Bundle sendId = new Bundle();	//transfer ID ke Stat Editor
	/**
	 * Written by the selection listener and read by the click listener; it starts at 0, the
	 * gallery's first item.
	 */
	private int currPosition;	//posisi pada gallery
	
	private MediaPlayer backSound; //background music
	private SoundPool soundEffect;
	private HashMap<Integer, Integer> soundMap;
	private AudioManager audioManager;
	/**
	 * volume is the current music level as a fraction of the maximum, e.g. 6 of 15 gives 0.4, and
	 * is used for both channels of the confirm sound.
	 */
	private float streamVolumeCurrent, streamVolumeMax, volume;
	private ProgressDialog loadingDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.monsterselection);
        
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
    	        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    	//mendapatkan densitas
    	displayMetrics = new DisplayMetrics(); 
    	getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    	// getView compares this dots-per-inch value against 240 and 120 to choose an item layout.
    	density = displayMetrics.densityDpi;
        
      //inisialisasi database	
    	dataBase = new DatabaseHelper(getApplicationContext());
    	
    	//membuka database
    	dataBase.openDataBase();
    	
    	//mendapatkan jumlah monster yang ada
    	cursor = dataBase.getMonsterCount();
    	// The count query yields one row whose first column holds the number of monsters.
    	cursor.moveToNext();
    	numberOfMonster = cursor.getInt(0);
    	cursor.close();
    	
    	//alokasi memori buat monster
    	idMonster = new String[numberOfMonster];
    	monsterName = new String[numberOfMonster];
    	imageId = new Bitmap[numberOfMonster];
    	baseType = new int[numberOfMonster];
    	elementIcon = new Bitmap[numberOfMonster];
    	
    	//mendapat list monster
    	cursor = dataBase.getListMopomon();
    	
    	//memasukkan data dari hasil pembacaan database
    	index = 0;
    	// Fills all five arrays at the same index, so position i in each array describes the same
    	// monster.
    	while(cursor.moveToNext()){
    		// The id is kept as a string and parsed back to an int when the choice is confirmed.
    		idMonster[index] = "" + cursor.getInt(cursor.getColumnIndex("id"));
    		monsterName[index] = cursor.getString(cursor.getColumnIndex("name"));
    		imageId[index] = getBitmapFromAsset("gfx/monster/" +cursor.getString(cursor.getColumnIndex("icon")));
    		baseType[index] = cursor.getInt(cursor.getColumnIndex("type"));
    		// The element file name is the element_name column plus ".png", e.g. "water" loads
    		// "gfx/element/water.png".
    		elementIcon[index] = getBitmapFromAsset("gfx/element/" +cursor.getString(cursor.getColumnIndex("element_name")) + ".png");
    		index++;
    	}
    	
    	//penutupan database
    	cursor.close();
    	// The database is closed once the arrays are filled; after this the adapter reads only the
    	// arrays.
    	dataBase.close();
    	
    	//soundPool, backSound
    	soundEffect = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
    	soundMap = new HashMap<Integer, Integer>();
    	soundMap.put(1, soundEffect.load(getApplicationContext(), R.raw.enter, 1));
    	
    	//inisialisasi audioManager
    	audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
		streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volume = streamVolumeCurrent / streamVolumeMax;
    	
    	//background sound
    	backSound = MediaPlayer.create(this, R.raw.monster_properties);
    	backSound.setLooping(true);
    	backSound.start();
    	
    	//inisialisasi loadingDialog
    	loadingDialog = new ProgressDialog(this);
    	// The dialog is shown and dismissed inside the same click handler, around the sound,
    	// bundle and music steps.
    	loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(1));
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage("Please Wait...");
        loadingDialog.setCancelable(false);
        loadingDialog.setIndeterminate(true);
        loadingDialog.getWindow().setGravity(Gravity.CENTER);
    	
        Gallery monsterGallery = (Gallery) findViewById(R.id.Gallery);
        monsterGallery.setAdapter(new ImageAdapter(this));
        monsterGallery.setSpacing(10);
        monsterGallery.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// only a click on the already selected monster confirms the choice
				if(currPosition == position) {
					//selamat Anda sudah memilih
					loadingDialog.show();
					// Plays the confirm sound once (loop 0) at normal speed (rate 1.0).
					soundEffect.play(soundMap.get(1), volume, volume, 1, 0, 1.0f);
					// sendId is a field, so each confirmation overwrites the previous "monsterId"
					// and "action" values.
					sendId.putInt("monsterId", Integer.parseInt(idMonster[position]));
					sendId.putString("action", "set");
					backSound.stop();
					loadingDialog.dismiss();
			    	//pindahkan activity
			    	startActivityForResult(new Intent(v.getContext(), com.dalmedex.mopomon.activity.MonsterStatEditorActivity.class).putExtras(sendId), 0);
			    	// Finishing right after the launch removes this screen, so pressing back in
			    	// the stat editor does not return here.
			    	finish();
				}
			}
		});
        
    	monsterGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				currPosition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
    	
    	ImageButton guideButton = (ImageButton) findViewById(R.id.GuideButton);
    	guideButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(com.dalmedex.mopomon.activity.MonsterSelectionActivity.this, com.dalmedex.mopomon.activity.GuideActivity.class));
			}
		});
    }
    
    public class ImageAdapter extends BaseAdapter {
    	private Context context;
    	public ImageAdapter(Context context) {
    		this.context = context;
    	}
    	
    	@Override
    	public int getCount() {
    		// Uses imageId.length, which equals the monster count read in onCreate.
    		return imageId.length;
    	}

    	@Override
    	public Object getItem(int position) {
    		// Returns the position itself rather than monster data; callers map it to the arrays.
    		return position;
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View frame = convertView;
    		// Views are filled with monster data only when a new one is inflated here; a
    		// convertView passed in is returned without rebinding.
    		if(frame == null) {
    			//mengatasi view yang menggabungkan file
    			LayoutInflater inflater = LayoutInflater.from(context);
    			// Only 240 and 120 have their own layouts; any other density, e.g. 160, falls back
    			// to the 240 layout.
    			if(density == 240)
    				frame = inflater.inflate(R.layout.item_gallery_240, null);
    			else if(density == 120)
    				frame = inflater.inflate(R.layout.item_gallery_120, null);
    			else
    				frame = inflater.inflate(R.layout.item_gallery_240, null);
    			
        		ImageView picture = (ImageView) frame.findViewById(R.id.monsterImage);
        		ImageView elemenIcon = (ImageView) frame.findViewById(R.id.elemenImage);
        		LinearLayout frameMonster = (LinearLayout) frame.findViewById(R.id.frameMonster);
        		TextView text = (TextView) frame.findViewById(R.id.description);
        		
        		//memberikan identitas 
        		picture.setImageBitmap(imageId[position]);
        		//background frame sesuai dengan base type
        		if(baseType[position] == 0) frameMonster.setBackgroundResource(R.drawable.framestrenght); //strenght
    	    	else if(baseType[position] == 1) frameMonster.setBackgroundResource(R.drawable.framespeed); //speed
    	    	else if(baseType[position] == 2) frameMonster.setBackgroundResource(R.drawable.framemagic); //magic
        		//element sesuai dengan database
        		elemenIcon.setImageBitmap(elementIcon[position]);
        		text.setText(monsterName[position]);
    		} else {
    			frame = convertView;
    		}
    		
    		return frame;
    	}
    }
    
    /**
     * Opens the asset and decodes it into a Bitmap; if opening throws, the error is printed and
     * decoding proceeds with a null stream, and the stream is closed only when it was opened.
     */
    private Bitmap getBitmapFromAsset(String fileName) {
    	AssetManager assetManager = getAssets();
    	InputStream inputStream = null;
    	try {
			inputStream = assetManager.open(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
    	Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
    	try {
			if (inputStream != null) inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return bitmap;
    }
    
    @Override
    public void onStop() {
    	// Music stops whenever the screen is no longer visible, including after the stat editor is
    	// launched.
    	backSound.stop();
    	super.onStop();
    }
    
    @Override
    public void onRestart() {
    	super.onRestart();
    	// stop() leaves the player unprepared, so it is prepared again before the music resumes.
    	try {
			backSound.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	backSound.start();
    }
    
    @Override
    public void onDestroy() {
    	// Both players are released here, after which neither may be used again.
    	soundEffect.release();
    	backSound.release();
    	super.onDestroy();
    }
}
