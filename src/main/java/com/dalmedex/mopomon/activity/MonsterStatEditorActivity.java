/*
 * Lets a player spend a pool of points across six monster stats, either for a new mopomon or for
 * an existing one, and sends the result to a server. onCreate picks the mode from the "action"
 * extra, reads stats, level and per-level multipliers from DatabaseHelper, then binds the views
 * and shows the derived values. Each increase or decrease button moves one stat by one step,
 * charges or refunds points from currentPoint, records the spend in a per-stat temp counter and
 * reruns that stat's calculate method. Save posts the stats as PostData through HttpService;
 * onNewIntent parses the JSON reply, writes it to the local database and either opens the skill
 * editor or shows a toast.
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
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmedex.mopomon.activity.R;
import com.dalmedex.mopomon.model.DatabaseHelper;
import com.dalmedex.mopomon.thread.HttpService;
import com.dalmedex.mopomon.utility.MopomonApplication;
import com.dalmedex.mopomon.utility.PostData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for all fourteen buttons, so a single onClick dispatches
 * by comparing the clicked view with each button field.
 */
public class MonsterStatEditorActivity extends Activity implements OnClickListener{
	
	/**
	 * The six seek bars are disabled in onCreate, so they only display values; the buttons are the
	 * only way to change them.
	 */
	private SeekBar strSeekBar;//Str
	private SeekBar vitSeekBar;//Vit
	private SeekBar spdSeekBar;//Spd
	private SeekBar intSeekBar;//Int
	private SeekBar dexSeekBar;//Dex
	private SeekBar staSeekBar;//Sta
	private EditText monsterNameTextField;
	
	private Button resetBut;
	private Button saveBut;
	
	private Button decStrBut;//Decrease Str
	private Button decVitBut;//Decrease Vit
	private Button decSpdBut;//Decrease Spd
	private Button decIntBut;//Decrease Int
	private Button decStaBut;//Decrease Sta
	private Button decDexBut;//Decrease Dex
	
	private Button incStrBut;//Increase Str
	private Button incVitBut;//Increase Vit
	private Button incSpdBut;//Increase Spd
	private Button incIntBut;//Increase Int
	private Button incStaBut;//Increase Sta
	private Button incDexBut;//Increase Dex
	
	private TextView currStrText;
	private TextView currVitText;
	private TextView currSpdText;
	private TextView currIntText;
	private TextView currStaText;
	private TextView currDexText;
	
	private TextView textStr;
	private TextView textVit;
	private TextView textSpd;
	private TextView textInt;
	private TextView textSta;
	private TextView textDex;
	
	private TextView monsterNameText;
	private TextView monsterName;
	private TextView monsterImageName;
	
	private TextView baseStatusText;
	private TextView bonusStatusText;
	private TextView descHp;
	private TextView descMp;
	private TextView descSta;
	private TextView descEva;
	private TextView descAcc;
	private TextView descAtk;
	private TextView descDef;
	private TextView descMatk;
	private TextView descMdef;
	private TextView descPoint;
	
	private TextView partHp;
	private TextView partMp;
	private TextView partSta;
	private TextView partEva;
	private TextView partAcc;
	private TextView partAtk;
	private TextView partDef;
	private TextView partMatk;
	private TextView partMdef;
	private TextView partPoint;
	
	private TextView descHpVal;
	private TextView descMpVal;
	private TextView descStaVal;
	private TextView descEvaVal;
	private TextView descAccVal;
	private TextView descAtkVal;
	private TextView descDefVal;
	private TextView descMatkVal;
	private TextView descMdefVal;
	private TextView descPointVal;
	
	private ImageView monsterImage;
	private Bitmap monsterIcon;
	private String mopoName;
	private String mopoTypeName;
	
	private Typeface fontType;
	
	private Boolean clickable = true;
	
	/**
	 * Current value of each stat, kept in step with its seek bar progress and read by the
	 * calculate methods.
	 */
	private int strPoint;
	private int vitPoint;
	private int spdPoint;
	private int intPoint;
	private int staPoint;
	private int dexPoint;
	/**
	 * Points spent on each stat since the screen opened. Decrease and reset only refund while this
	 * is above zero, so a stat can never drop below the value it had when the screen was loaded.
	 */
	private int strTempPoint = 0;
	private int vitTempPoint = 0;
	private int spdTempPoint = 0;
	private int intTempPoint = 0;
	private int staTempPoint = 0;
	private int dexTempPoint = 0;
	private int playerId;
	private int mopomonId;
	private int currLevel;
	/**
	 * Unspent point pool: 24 for a new monster, the stored "ap" column when editing. It is sent as
	 * "ap" on save.
	 */
	private int currentPoint;
	private int monsterId;;
	
	private ProgressDialog loadingProcess;
	
	/**
	 * "edit" loads an existing mopomon by id; any other value takes the creation path, and "set"
	 * additionally requires a name on save and returns to the selection screen on back.
	 */
	private String action;
	
	/**
	 * Replaced in onCreate by the launching intent's extras.
	 */
	private Bundle retrieveData = new Bundle();
	/**
	 * Carries the "from" extra to the skill editor after a new monster is saved.
	 */
	private Bundle sendId = new Bundle();
	
	private Cursor cursor;

	/**
	 * Each bonus is the current level times the monster's multiplier for that stat; the vitality,
	 * stamina and intelligence bonuses are added to the points in the HP, stamina and MP formulas.
	 */
	protected int strengthBonus;
	protected int speedBonus;
	protected int staminaBonus;
	protected int dexterityBonus;
	protected int intelligenceBonus;
	protected int vitalityBonus;
	
	/**
	 * Base values come from getSelectedMonster; baseSp is read from the base_ed column.
	 */
	private int baseHp;
	private int multiplierHp;
	private int baseMp;
	private int multiplierMp;
	private int baseSp;
	
	private DatabaseHelper dataBase;
	
	private AudioManager audioManager;
	private SoundPool soundEffect;
	private HashMap<Integer, Integer> soundMap;	
	/**
	 * volume is current over maximum music volume, a ratio in 0..1 used for both channels of every
	 * sound played here.
	 */
	private float streamVolumeCurrent;
	private float streamVolumeMax;
	private float volume;
	
	/**
	 * Derived values, recomputed by the calculate methods after every change and shown in the
	 * matching value views.
	 */
	private int hp;
	private int mp;
	private int sta;
	private int eva;
	private int acc;
	private int atk;
	private int def;
	private int matk;
	private int mdef;
	
	private DisplayMetrics displayMetrics;
	
	private int density;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        
        // Only a 120 dpi screen gets the small layout; 240 dpi and every other density use the 240
        // layout.
        density = displayMetrics.densityDpi;
        if (density == 240){
        	setContentView(R.layout.monstercreation_layout_240);
        	
        } else if (density == 120){
        	setContentView(R.layout.monstercreation_layout_120);
        } else {
        	setContentView(R.layout.monstercreation_layout_240);
        }

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The launching intent must carry extras with an "action" string, since both are used here
		// without a null check.
		retrieveData = this.getIntent().getExtras();
		action = retrieveData.getString("action");
		
		// One open connection serves all the reads below and is closed after the views are set up.
		dataBase = new DatabaseHelper(getApplicationContext());
		dataBase.openDataBase();
		
		// Edit mode takes its ids from the application object, which a previous create save fills
		// in.
		if(action.equals("edit")){
			monsterId = ((MopomonApplication) this.getApplication()).getMonsterId();
			playerId = ((MopomonApplication) this.getApplication()).getPlayerId();
			mopomonId = ((MopomonApplication) this.getApplication()).getMopomonId();
			
			// If the query yields several rows, the last one wins; its monster_id replaces the
			// value taken from the application object.
			cursor = dataBase.getMopomonUser(mopomonId);
			while(cursor.moveToNext())
			{
				monsterId = cursor.getInt(cursor.getColumnIndex("monster_id"));
				strPoint =cursor.getInt(cursor.getColumnIndex("str"));
				vitPoint = cursor.getInt(cursor.getColumnIndex("vit"));
				spdPoint = cursor.getInt(cursor.getColumnIndex("spd"));
				intPoint = cursor.getInt(cursor.getColumnIndex("int"));
				staPoint = cursor.getInt(cursor.getColumnIndex("sta"));
				dexPoint =cursor.getInt(cursor.getColumnIndex("dex"));
				mopoName = cursor.getString(cursor.getColumnIndex("name"));
				currentPoint =cursor.getInt(cursor.getColumnIndex("ap"));
				currLevel =cursor.getInt(cursor.getColumnIndex("level"));
			}
			cursor.close();

			// This must run after the mopomon row is read, because each bonus multiplies by
			// currLevel. Example: level 5 with multiplier_str 2 gives strengthBonus 10.
			cursor = dataBase.getMonster(monsterId);
			while(cursor.moveToNext())
			{
				strengthBonus = currLevel * cursor.getInt(cursor.getColumnIndex("multiplier_str"));
				speedBonus = currLevel * cursor.getInt(cursor.getColumnIndex("multiplier_spd"));
				staminaBonus = currLevel * cursor.getInt(cursor.getColumnIndex("multiplier_sta"));
				dexterityBonus = currLevel * cursor.getInt(cursor.getColumnIndex("multiplier_dex"));
				intelligenceBonus = currLevel * cursor.getInt(cursor.getColumnIndex("multiplier_int"));
				vitalityBonus = currLevel * cursor.getInt(cursor.getColumnIndex("multiplier_vit"));
				multiplierHp = cursor.getInt(cursor.getColumnIndex("multiplier_hp"));
				multiplierMp = cursor.getInt(cursor.getColumnIndex("multiplier_mp"));
			}
			cursor.close();
		}else{
			// New monster: every stat starts at 1 with 24 points to spend at level 1, so each
			// bonus equals its plain multiplier.
			monsterId = retrieveData.getInt("monsterId");
			playerId = ((MopomonApplication) this.getApplication()).getPlayerId();
			currentPoint = 24;
			currLevel = 1;
			strPoint = 1;
			vitPoint = 1;
			spdPoint = 1;
			intPoint = 1;
			staPoint = 1;
			dexPoint = 1;

			cursor = dataBase.getMonster(monsterId);
			while(cursor.moveToNext())
			{
				strengthBonus = currLevel * cursor.getInt(cursor.getColumnIndex("multiplier_str"));
				speedBonus = currLevel * cursor.getInt(cursor.getColumnIndex("multiplier_spd"));
				staminaBonus = currLevel * cursor.getInt(cursor.getColumnIndex("multiplier_sta"));
				dexterityBonus = currLevel * cursor.getInt(cursor.getColumnIndex("multiplier_dex"));
				intelligenceBonus = currLevel * cursor.getInt(cursor.getColumnIndex("multiplier_int"));
				vitalityBonus = currLevel * cursor.getInt(cursor.getColumnIndex("multiplier_vit"));
				multiplierHp = cursor.getInt(cursor.getColumnIndex("multiplier_hp"));
				multiplierMp = cursor.getInt(cursor.getColumnIndex("multiplier_mp"));
			}
			cursor.close();
		}
		
		// This query also reads multiplier_hp and multiplier_mp, replacing the values read above
		// whenever it returns a row. The cursor stays open until the views are set up.
		cursor = dataBase.getSelectedMonster(monsterId);
		while(cursor.moveToNext())
		{
			mopoTypeName = cursor.getString(cursor.getColumnIndex("name"));
			// Icon file names are relative to the gfx/monster asset folder.
			monsterIcon = getBitmapFromAsset("gfx/monster/"+cursor.getString(cursor.getColumnIndex("icon")));
			baseHp = cursor.getInt(cursor.getColumnIndex("base_hp"));
			multiplierHp = cursor.getInt(cursor.getColumnIndex("multiplier_hp"));
			baseMp = cursor.getInt(cursor.getColumnIndex("base_mp"));
			multiplierMp = cursor.getInt(cursor.getColumnIndex("multiplier_mp"));
			baseSp = cursor.getInt(cursor.getColumnIndex("base_ed"));
		}
		fontType = Typeface.createFromAsset(getAssets(), "font/ebrima.ttf");
		
		monsterImage = (ImageView) findViewById(R.id.MonsterImage);
		
		strSeekBar = (SeekBar) findViewById(R.id.StatStr);
		vitSeekBar = (SeekBar) findViewById(R.id.StatVit);
		spdSeekBar = (SeekBar) findViewById(R.id.StatSpd);
		intSeekBar = (SeekBar) findViewById(R.id.StatInt);
		staSeekBar = (SeekBar) findViewById(R.id.StatSta);
		dexSeekBar = (SeekBar) findViewById(R.id.StatDex);
		
		resetBut = (Button) findViewById(R.id.ResetUpdateStat);
		saveBut = (Button) findViewById(R.id.SaveUpdateStat);
		monsterNameTextField = (EditText) findViewById(R.id.MonsterNameTextField);
		monsterName = (TextView) findViewById(R.id.MonsterName);
		monsterImageName = (TextView) findViewById(R.id.MonsterImageText);

		// The icon and type name are set before the mode decides which name view to show.
		monsterImage.setImageBitmap(monsterIcon);
		monsterImageName.setText(mopoTypeName);
		
		// Edit mode shows the stored name as fixed text; creation shows an editable field instead.
		if(action.equals("edit")){
			monsterNameTextField.setVisibility(View.GONE);
			monsterName.setVisibility(View.VISIBLE);
			monsterName.setText(mopoName);
		}else{
			monsterNameTextField.setVisibility(View.VISIBLE);
			monsterName.setVisibility(View.GONE);
		}
		
		// Database reads are done; onNewIntent reopens the connection when the server reply
		// arrives.
		cursor.close();
		dataBase.close();
		
		// Non-cancelable spinner shown while a save is in flight; onBackPressed ignores back while
		// it is showing.
		loadingProcess = new ProgressDialog(this);
    	loadingProcess.getWindow().setBackgroundDrawable(new ColorDrawable(1));
    	loadingProcess.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	loadingProcess.setMessage("Please Wait...");
    	loadingProcess.setCancelable(false);
    	loadingProcess.setIndeterminate(true);
    	loadingProcess.getWindow().setGravity(Gravity.CENTER);
		
		// Progress is set before the labels below read it back with getProgress.
		strSeekBar.setProgress(strPoint);
		vitSeekBar.setProgress(vitPoint);
		spdSeekBar.setProgress(spdPoint);
		intSeekBar.setProgress(intPoint);
		staSeekBar.setProgress(staPoint);
		dexSeekBar.setProgress(dexPoint);

		decStrBut = (Button) findViewById(R.id.DecStatStr);
		decVitBut = (Button) findViewById(R.id.DecStatVit);
		decSpdBut = (Button) findViewById(R.id.DecStatSpd);
		decIntBut = (Button) findViewById(R.id.DecStatInt);
		decStaBut = (Button) findViewById(R.id.DecStatSta);
		decDexBut = (Button) findViewById(R.id.DecStatDex);
		
		decStrBut.setOnClickListener(this);
		decVitBut.setOnClickListener(this);
		decSpdBut.setOnClickListener(this);
		decIntBut.setOnClickListener(this);
		decStaBut.setOnClickListener(this);
		decDexBut.setOnClickListener(this);
		
		incStrBut = (Button) findViewById(R.id.IncStatStr);
		incVitBut = (Button) findViewById(R.id.IncStatVit);
		incSpdBut = (Button) findViewById(R.id.IncStatSpd);
		incIntBut = (Button) findViewById(R.id.IncStatInt);
		incStaBut = (Button) findViewById(R.id.IncStatSta);
		incDexBut = (Button) findViewById(R.id.IncStatDex);
		
		incStrBut.setOnClickListener(this);
		incVitBut.setOnClickListener(this);
		incSpdBut.setOnClickListener(this);
		incIntBut.setOnClickListener(this);
		incStaBut.setOnClickListener(this);
		incDexBut.setOnClickListener(this);
		
		resetBut.setOnClickListener(this);
		saveBut.setOnClickListener(this);
		
		// Disabled so the user cannot drag a bar and bypass the point cost that the buttons
		// enforce.
		strSeekBar.setEnabled(false);
		vitSeekBar.setEnabled(false);
		spdSeekBar.setEnabled(false);
		intSeekBar.setEnabled(false);
		staSeekBar.setEnabled(false);
		dexSeekBar.setEnabled(false);
		
		currStrText = (TextView) findViewById(R.id.CurrMonStr);
		currVitText = (TextView) findViewById(R.id.CurrMonVit);
		currSpdText = (TextView) findViewById(R.id.CurrMonSpd);
		currIntText = (TextView) findViewById(R.id.CurrMonInt);
		currStaText = (TextView) findViewById(R.id.CurrMonSta);
		currDexText = (TextView) findViewById(R.id.CurrMonDex);
		
		textStr = (TextView) findViewById(R.id.TextMonStr);
		textVit = (TextView) findViewById(R.id.TextMonVit);
		textSpd = (TextView) findViewById(R.id.TextMonSpd);
		textInt = (TextView) findViewById(R.id.TextMonInt);
		textSta = (TextView) findViewById(R.id.TextMonSta);
		textDex = (TextView) findViewById(R.id.TextMonDex);
		
		monsterNameText = (TextView) findViewById(R.id.MonsterNameText);
		baseStatusText = (TextView) findViewById(R.id.BaseStatus);
		bonusStatusText = (TextView) findViewById(R.id.BonusStatText);
		
		descHp = (TextView) findViewById(R.id.DescHp);
		descMp = (TextView) findViewById(R.id.DescMp);
		descSta = (TextView) findViewById(R.id.DescSta);
		descEva = (TextView) findViewById(R.id.DescEva);
		descAcc = (TextView) findViewById(R.id.DescAcc);
		descAtk = (TextView) findViewById(R.id.DescAtk);
		descDef = (TextView) findViewById(R.id.DescDef);
		descMatk = (TextView) findViewById(R.id.DescMatk);
		descMdef = (TextView) findViewById(R.id.DescMdef);
		descPoint = (TextView) findViewById(R.id.DescPoint);
		
		partHp = (TextView) findViewById(R.id.PartHp);
		partMp = (TextView) findViewById(R.id.PartMp);
		partSta = (TextView) findViewById(R.id.PartSta);
		partEva = (TextView) findViewById(R.id.PartEva);
		partAcc = (TextView) findViewById(R.id.PartAcc);
		partAtk = (TextView) findViewById(R.id.PartAtk);
		partDef = (TextView) findViewById(R.id.PartDef);
		partMatk = (TextView) findViewById(R.id.PartMatk);
		partMdef = (TextView) findViewById(R.id.PartMdef);
		partPoint = (TextView) findViewById(R.id.PartPoint);
		
		descHpVal = (TextView) findViewById(R.id.DescHpVal);
		descMpVal = (TextView) findViewById(R.id.DescMpVal);
		descStaVal = (TextView) findViewById(R.id.DescStaVal);
		descEvaVal = (TextView) findViewById(R.id.DescEvaVal);
		descAccVal = (TextView) findViewById(R.id.DescAccVal);
		descAtkVal = (TextView) findViewById(R.id.DescAtkVal);
		descDefVal = (TextView) findViewById(R.id.DescDefVal);
		descMatkVal = (TextView) findViewById(R.id.DescMatkVal);
		descMdefVal = (TextView) findViewById(R.id.DescMdefVal);
		descPointVal = (TextView) findViewById(R.id.DescPointVal);
		
		// Labels are written with a leading space, the same format every later update uses.
		currStrText.setText(" "+strSeekBar.getProgress());
		currVitText.setText(" "+vitSeekBar.getProgress());
		currSpdText.setText(" "+spdSeekBar.getProgress());
		currIntText.setText(" "+intSeekBar.getProgress());
		currStaText.setText(" "+staSeekBar.getProgress());
		currDexText.setText(" "+dexSeekBar.getProgress());

		monsterNameText.setTypeface(fontType);
		baseStatusText.setTypeface(fontType);
		bonusStatusText.setTypeface(fontType);
		monsterImageName.setTypeface(fontType);
		
		descHp.setTypeface(fontType);
		descMp.setTypeface(fontType);
		descSta.setTypeface(fontType);
		descEva.setTypeface(fontType);
		descAcc.setTypeface(fontType);
		descAtk.setTypeface(fontType);
		descDef.setTypeface(fontType);
		descMatk.setTypeface(fontType);
		descMdef.setTypeface(fontType);
		descPoint.setTypeface(fontType);
		
		partHp.setTypeface(fontType);
		partMp.setTypeface(fontType);
		partSta.setTypeface(fontType);
		partEva.setTypeface(fontType);
		partAcc.setTypeface(fontType);
		partAtk.setTypeface(fontType);
		partDef.setTypeface(fontType);
		partMatk.setTypeface(fontType);
		partMdef.setTypeface(fontType);
		partPoint.setTypeface(fontType);
		
		descHpVal.setTypeface(fontType);
		descMpVal.setTypeface(fontType);
		descStaVal.setTypeface(fontType);
		descEvaVal.setTypeface(fontType);
		descAccVal.setTypeface(fontType);
		descAtkVal.setTypeface(fontType);
		descDefVal.setTypeface(fontType);
		descMatkVal.setTypeface(fontType);
		descMdefVal.setTypeface(fontType);
		descPointVal.setTypeface(fontType);
		
		saveBut.setTypeface(fontType);
		resetBut.setTypeface(fontType);
		
		currStrText.setTypeface(fontType);
		currVitText.setTypeface(fontType);
		currSpdText.setTypeface(fontType);
		currIntText.setTypeface(fontType);
		currStaText.setTypeface(fontType);
		currDexText.setTypeface(fontType);
		textStr.setTypeface(fontType);
		textVit.setTypeface(fontType);
		textSpd.setTypeface(fontType);
		textInt.setTypeface(fontType);
		textSta.setTypeface(fontType);
		textDex.setTypeface(fontType);
		
		// Up to four sounds can play at once. Keys 1, 2 and 3 map to the back, enter and
		// button-click sounds used by onClick.
		soundEffect = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundMap = new HashMap<Integer, Integer>();
		soundMap.put(1, soundEffect.load(getApplicationContext(), R.raw.back, 1));
		soundMap.put(2, soundEffect.load(getApplicationContext(), R.raw.enter, 1));
		soundMap.put(3, soundEffect.load(getApplicationContext(), R.raw.button_click, 1));
		audioManager  = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE); 
		streamVolumeCurrent = audioManager.getStreamVolume( AudioManager.STREAM_MUSIC );  
		streamVolumeMax = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );  
		// Sampled once here, so a system volume change while the screen is open does not affect
		// these sounds. Example: 7 of 15 gives about 0.47.
		volume = streamVolumeCurrent / streamVolumeMax; 
		
		// Needs both the loaded stats and the views found above, so it must stay at the end of
		// onCreate.
		setPointRemain();
		calculateDex();
		calculateInt();
		calculateSpd();
		calculateSta();
		calculateStr();
		calculateVit();
	}
	
	/**
	 * Opens a file from the assets folder and decodes it. Failures are printed rather than thrown,
	 * so onCreate carries on, and the stream is closed after decoding when it was opened.
	 */
	private Bitmap getBitmapFromAsset(String strName){
		AssetManager assetManager = getAssets();
		InputStream istr = null;
		try {
			istr = assetManager.open(strName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bitmap bitmap = BitmapFactory.decodeStream(istr);
		try {
			if (istr != null) istr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// Frees the loaded sounds before the activity goes away.
		soundEffect.release();
		super.onDestroy();
	}
	
	/**
	 * Called after every spend or refund to show the remaining pool.
	 */
	public void setPointRemain(){
		descPointVal.setText(currentPoint+"");
	}
	
	/**
	 * Attack grows with the square of the tens of strength, using integer division. Example: 25
	 * gives 25 + 2*2 = 29.
	 */
	public void calculateStr(){
		atk = (strPoint) + ((strPoint/10) * (strPoint/10)); 
		descAtkVal.setText(atk+"");
		
	}
	
	/**
	 * HP halves base HP plus sum squared plus sum, then adds level*60*multiplierHp. Example: vit
	 * 1, bonus 2 gives sum 3 and 9+3 = 12; baseHp 100 gives 112/2 = 56; level 1 with multiplier 1
	 * adds 60, so HP is 116.
	 */
	public void calculateVit(){
		int sum = (vitPoint + vitalityBonus);
		hp = (int) (((baseHp + (Math.pow(sum, 2) + sum))/2) + ((currLevel*60)*multiplierHp)); 
		descHpVal.setText(hp+"");
		// vitPoint/8 is integer division before the 0.4 factor, so defense only gains extra at
		// multiples of 8. Example: vit 20 gives 2*2*0.4 = 1.6, truncated to 1, so def is 21; the
		// vitality bonus is not used here.
		Double temp = vitPoint / 8 * (vitPoint/8) * 0.4;
		
		def = temp.intValue() + vitPoint;
		descDefVal.setText(def+"");
	}
	
	/**
	 * Stamina is linear: base plus five per point. Example: baseSp 50 with sta 3 and bonus 1 gives
	 * 50 + 4*5 = 70.
	 */
	public void calculateSta(){
		int sum = (staPoint + staminaBonus);
		sta = baseSp + (sum*5);
		descStaVal.setText(sta+"");
	}
	
	/**
	 * Evasion is the raw speed value, with no level bonus or scaling.
	 */
	public void calculateSpd(){
		eva = spdPoint;
		descEvaVal.setText(eva+"");
	}
	
	/**
	 * sum/7 is integer division before squaring. Example: sum 15 gives 2*2 + 15 = 19; baseMp 50
	 * gives 69, and multiplierMp 2 gives MP 138.
	 */
	public void calculateInt(){
		int sum = (intPoint + intelligenceBonus);
		mp = (int) ((baseMp + (Math.pow(sum/7, 2) + sum))*multiplierMp);
		descMpVal.setText(mp+"");
		
		
		// Matk and mdef use the raw intelligence points without the bonus. Example: int 25 gives
		// matk 25 + 3*3 = 34, and mdef 25 + (int)(0.6*2*2) = 25 + 2 = 27.
		matk = intPoint + ((intPoint/7) * (intPoint/7));
		
		Double temp = 0.6 * (intPoint/10) * (intPoint/10);
		mdef = intPoint + temp.intValue(); 
		descMatkVal.setText(matk+"");
		descMdefVal.setText(mdef+"");
	}
	
	/**
	 * Accuracy is the raw dexterity value, with no level bonus or scaling.
	 */
	public void calculateDex(){
		acc = dexPoint;
		descAccVal.setText(acc+"");
	}

	@Override
	public void onClick(View v) {
		// Each stat's decrease and increase form an if/else pair and the stats are separate ifs,
		// so a click matches at most one branch.
		if(clickable){
			if(v.equals(decStrBut)){
				// The click sound plays before the guard, so it is heard even when the step is
				// refused.
				soundEffect.play(soundMap.get(3), volume, volume, 1, 0, 1f);
				// The refund ((progress-2)/10)+1 equals what the last increase cost. Example: at
				// progress 12 it is 10/10+1 = 2, the cost of going from 11 to 12; at 11 it is
				// 9/10+1 = 1.
				if(strTempPoint>0){
					strTempPoint -=Math.floor(((strSeekBar.getProgress()-2)/10)+1);
					currentPoint+=Math.floor(((strSeekBar.getProgress()-2)/10)+1);
					strSeekBar.setProgress(strSeekBar.getProgress()-1);
					currStrText.setText( " "+ strSeekBar.getProgress());
					strPoint--;
					setPointRemain();
				}
				// Runs whether or not the step happened, so the shown value always matches
				// strPoint.
				calculateStr();
			}else if(v.equals(incStrBut)){
				soundEffect.play(soundMap.get(3), volume, volume, 1, 0, 1f);
				// raising a stat costs one more point for every ten points it already has
				if(currentPoint-Math.floor((((strSeekBar.getProgress()-1)/10)+1))>=0 && strSeekBar.getProgress()<99){
					// The compound assignment narrows the double from Math.floor back to int; the
					// integer division has already rounded the cost down.
					currentPoint -= Math.floor(((strSeekBar.getProgress()-1)/10)+1);
					strTempPoint +=Math.floor(((strSeekBar.getProgress()-1)/10)+1);
					strSeekBar.setProgress(strSeekBar.getProgress()+1);
					currStrText.setText( " "+strSeekBar.getProgress());
					strPoint++;
					setPointRemain();
				}
				calculateStr();
			}
			
			// Same spend and refund scheme as strength; vitality changes refresh HP and defense.
			if(v.equals(decVitBut)){
				soundEffect.play(soundMap.get(3), volume, volume, 1, 0, 1f);
				if(vitTempPoint>0){
					vitTempPoint -=Math.floor(((vitSeekBar.getProgress()-2)/10)+1);
					currentPoint+=Math.floor(((vitSeekBar.getProgress()-2)/10)+1);
					vitSeekBar.setProgress(vitSeekBar.getProgress()-1);
					currVitText.setText( " "+ vitSeekBar.getProgress());
					vitPoint--;
					setPointRemain();
				}
				calculateVit();
			}else if(v.equals(incVitBut)){
				soundEffect.play(soundMap.get(3), volume, volume, 1, 0, 1f);
				if(currentPoint-Math.floor((((vitSeekBar.getProgress()-1)/10)+1))>=0 && vitSeekBar.getProgress()<99){
					currentPoint -= Math.floor(((vitSeekBar.getProgress()-1)/10)+1);
					vitTempPoint +=Math.floor(((vitSeekBar.getProgress()-1)/10)+1);
					vitSeekBar.setProgress(vitSeekBar.getProgress()+1);
					currVitText.setText( " "+vitSeekBar.getProgress());
					vitPoint++;
					setPointRemain();
				}
				calculateVit();
			}
			
			// Same scheme; speed changes refresh evasion only.
			if(v.equals(decSpdBut)){
				soundEffect.play(soundMap.get(3), volume, volume, 1, 0, 1f);
				if(spdTempPoint>0){
					spdTempPoint -=Math.floor(((spdSeekBar.getProgress()-2)/10)+1);
					currentPoint+=Math.floor(((spdSeekBar.getProgress()-2)/10)+1);
					spdSeekBar.setProgress(spdSeekBar.getProgress()-1);
					currSpdText.setText( " "+ spdSeekBar.getProgress());
					spdPoint--;
					setPointRemain();
				}
				calculateSpd();
			}else if(v.equals(incSpdBut)){
				soundEffect.play(soundMap.get(3), volume, volume, 1, 0, 1f);
				if(currentPoint-Math.floor((((spdSeekBar.getProgress()-1)/10)+1))>=0 && spdSeekBar.getProgress()<99){
					currentPoint -= Math.floor(((spdSeekBar.getProgress()-1)/10)+1);
					spdTempPoint +=Math.floor(((spdSeekBar.getProgress()-1)/10)+1);
					spdSeekBar.setProgress(spdSeekBar.getProgress()+1);
					currSpdText.setText( " "+spdSeekBar.getProgress());
					spdPoint++;
					setPointRemain();
				}
				calculateSpd();
			}
			
			// Same scheme; intelligence changes refresh MP, matk and mdef together.
			if(v.equals(decIntBut)){
				soundEffect.play(soundMap.get(3), volume, volume, 1, 0, 1f);
				if(intTempPoint>0){
					intTempPoint -=Math.floor(((intSeekBar.getProgress()-2)/10)+1);
					currentPoint+=Math.floor(((intSeekBar.getProgress()-2)/10)+1);
					intSeekBar.setProgress(intSeekBar.getProgress()-1);
					currIntText.setText( " "+ intSeekBar.getProgress());
					intPoint--;
					setPointRemain();
				}
				calculateInt();
			}else if(v.equals(incIntBut)){
				soundEffect.play(soundMap.get(3), volume, volume, 1, 0, 1f);
				if(currentPoint-Math.floor((((intSeekBar.getProgress()-1)/10)+1))>=0 && intSeekBar.getProgress()<99){
					currentPoint -= Math.floor(((intSeekBar.getProgress()-1)/10)+1);
					intTempPoint +=Math.floor(((intSeekBar.getProgress()-1)/10)+1);
					intSeekBar.setProgress(intSeekBar.getProgress()+1);
					currIntText.setText( " "+intSeekBar.getProgress());
					intPoint++;
					setPointRemain();
				}
				calculateInt();
			}
			
			// Same scheme; stamina changes refresh the stamina value.
			if(v.equals(decStaBut)){
				soundEffect.play(soundMap.get(3), volume, volume, 1, 0, 1f);
				if(staTempPoint>0){
					staTempPoint -=Math.floor(((staSeekBar.getProgress()-2)/10)+1);
					currentPoint+=Math.floor(((staSeekBar.getProgress()-2)/10)+1);
					staSeekBar.setProgress(staSeekBar.getProgress()-1);
					currStaText.setText( " "+ staSeekBar.getProgress());
					staPoint--;
					setPointRemain();
				}
				calculateSta();
			}else if(v.equals(incStaBut)){
				soundEffect.play(soundMap.get(3), volume, volume, 1, 0, 1f);
				if(currentPoint-Math.floor((((staSeekBar.getProgress()-1)/10)+1))>=0 && staSeekBar.getProgress()<99){
					currentPoint -= Math.floor(((staSeekBar.getProgress()-1)/10)+1);
					staTempPoint +=Math.floor(((staSeekBar.getProgress()-1)/10)+1);
					staSeekBar.setProgress(staSeekBar.getProgress()+1);
					currStaText.setText( " "+staSeekBar.getProgress());
					staPoint++;
					setPointRemain();
				}
				calculateSta();
			}
			
			// Same scheme; dexterity changes refresh accuracy.
			if(v.equals(decDexBut)){
				soundEffect.play(soundMap.get(3), volume, volume, 1, 0, 1f);
				if(dexTempPoint>0){
					dexTempPoint -=Math.floor(((dexSeekBar.getProgress()-2)/10)+1);
					currentPoint+=Math.floor(((dexSeekBar.getProgress()-2)/10)+1);
					dexSeekBar.setProgress(dexSeekBar.getProgress()-1);
					currDexText.setText( " "+ dexSeekBar.getProgress());
					dexPoint--;
					setPointRemain();
				}
				calculateDex();
			}else if(v.equals(incDexBut)){
				soundEffect.play(soundMap.get(3), volume, volume, 1, 0, 1f);
				if(currentPoint-Math.floor((((dexSeekBar.getProgress()-1)/10)+1))>=0 && dexSeekBar.getProgress()<99){
					currentPoint -= Math.floor(((dexSeekBar.getProgress()-1)/10)+1);
					dexTempPoint +=Math.floor(((dexSeekBar.getProgress()-1)/10)+1);
					dexSeekBar.setProgress(dexSeekBar.getProgress()+1);
					currDexText.setText( " "+dexSeekBar.getProgress());
					dexPoint++;
					setPointRemain();
				}
				calculateDex();
			}
			
			// Reset refunds one step at a time with the same formula until each temp counter is
			// zero, restoring the values the screen loaded. Example: strength raised from 10 to 12
			// spent 1+2 = 3; the first pass refunds 2 at progress 12 and the second refunds 1 at
			// 11, leaving progress 10.
			if(v.equals(resetBut)){
				soundEffect.play(soundMap.get(1), volume, volume, 1, 0, 1f);
				while (strTempPoint > 0){
					strTempPoint -=Math.floor(((strSeekBar.getProgress()-2)/10)+1);
					currentPoint+=Math.floor(((strSeekBar.getProgress()-2)/10)+1);
					strSeekBar.setProgress(strSeekBar.getProgress()-1);
				}
				while (vitTempPoint > 0){
					vitTempPoint -=Math.floor(((vitSeekBar.getProgress()-2)/10)+1);
					currentPoint+=Math.floor(((vitSeekBar.getProgress()-2)/10)+1);
					vitSeekBar.setProgress(vitSeekBar.getProgress()-1);
				}
				while (spdTempPoint > 0){
					spdTempPoint -=Math.floor(((spdSeekBar.getProgress()-2)/10)+1);
					currentPoint+=Math.floor(((spdSeekBar.getProgress()-2)/10)+1);
					spdSeekBar.setProgress(spdSeekBar.getProgress()-1);
				}
				while (intTempPoint > 0){
					intTempPoint -=Math.floor(((intSeekBar.getProgress()-2)/10)+1);
					currentPoint+=Math.floor(((intSeekBar.getProgress()-2)/10)+1);
					intSeekBar.setProgress(intSeekBar.getProgress()-1);
				}
				while (staTempPoint > 0){
					staTempPoint -=Math.floor(((staSeekBar.getProgress()-2)/10)+1);
					currentPoint+=Math.floor(((staSeekBar.getProgress()-2)/10)+1);
					staSeekBar.setProgress(staSeekBar.getProgress()-1);
				}
				while (dexTempPoint > 0){
					dexTempPoint -=Math.floor(((dexSeekBar.getProgress()-2)/10)+1);
					currentPoint+=Math.floor(((dexSeekBar.getProgress()-2)/10)+1);
					dexSeekBar.setProgress(dexSeekBar.getProgress()-1);
				}

				currStrText.setText(" "+ strSeekBar.getProgress());
				currVitText.setText(" " + vitSeekBar.getProgress());
				currSpdText.setText(" " + spdSeekBar.getProgress());
				currIntText.setText(" " + intSeekBar.getProgress());
				currStaText.setText(" " + staSeekBar.getProgress());
				currDexText.setText(" " + dexSeekBar.getProgress());
				
				// The loops above move only the seek bars, so the point fields are copied back
				// from them before recalculating.
				strPoint = strSeekBar.getProgress();
				vitPoint = vitSeekBar.getProgress();
				spdPoint = spdSeekBar.getProgress();
				intPoint = intSeekBar.getProgress();
				dexPoint = dexSeekBar.getProgress();
				staPoint = staSeekBar.getProgress();
				
				setPointRemain();
				calculateDex();
				calculateInt();
				calculateSpd();
				calculateSta();
				calculateStr();
				calculateVit();
			}
			if (v.equals(saveBut)){
				soundEffect.play(soundMap.get(1), volume,volume, 1, 0, 1f);
				
				// An empty name blocks saving only when action is "set"; in edit mode the name
				// field is hidden.
				if(String.valueOf(monsterNameTextField.getText()).equals("") && action.equals("set")){
					Toast toast = Toast.makeText(getApplicationContext(), "Please fill your mopomon name", Toast.LENGTH_LONG);
					toast.show();
				}else{
					// The spinner stays up until onNewIntent dismisses it after the reply is
					// handled.
					loadingProcess.show();
					soundEffect.play(soundMap.get(2), volume,volume, 1, 0, 1f);
					
					List<PostData> postData = new ArrayList<PostData>();
					// Update requests identify the mopomon by id; inserts send the monster type
					// and the chosen name instead.
					if (action.equals("edit")){
						postData.add(new PostData("method","update"));
						// Left-pads the id with zeros to ten characters. Example: 42 becomes
						// 0000000042; longer numbers are not cut.
						String mopoId = String.format("%10s", mopomonId).replace(' ', '0');
						postData.add(new PostData("id", mopoId));
					}
					else{
						postData.add(new PostData("method","insert"));
						postData.add(new PostData("monster_id",String.valueOf(monsterId)));
						postData.add(new PostData("name",String.valueOf(monsterNameTextField.getText())));
					}
					// Stat values come from the seek bars, which the buttons keep equal to the
					// point fields.
					postData.add(new PostData("str", String.valueOf(strSeekBar.getProgress())));
					postData.add(new PostData("vit", String.valueOf(vitSeekBar.getProgress())));
					postData.add(new PostData("spd", String.valueOf(spdSeekBar.getProgress())));
					postData.add(new PostData("int", String.valueOf(intSeekBar.getProgress())));
					postData.add(new PostData("dex", String.valueOf(dexSeekBar.getProgress())));
					postData.add(new PostData("sta", String.valueOf(staSeekBar.getProgress())));
					// The unspent pool is sent along so it is stored with the stats.
					postData.add(new PostData("ap", String.valueOf(currentPoint)));
					String playerIds = String.format("%10s", playerId).replace(' ', '0');
					postData.add(new PostData("player_id", playerIds));
					
					try {
						// SINGLE_TOP lets an intent aimed at this class reach the running instance
						// through onNewIntent instead of creating a new copy; onNewIntent reads
						// the reply from its HTTP_RESPONSE extra.
						Intent in = new Intent(MonsterStatEditorActivity.this, MonsterStatEditorActivity.class);
						in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

						HttpService httpService;
						httpService = new HttpService(MonsterStatEditorActivity.this, in, 0, "https://www.game-server.example/api/monster", 1, postData, true);
						httpService.start();
					} catch (Exception e) {
						Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The server reply arrives as a JSON string in the HTTP_RESPONSE extra.
		String response = intent.getStringExtra("HTTP_RESPONSE");
		
		try {
			JSONObject jSon = new JSONObject(response);
			// Reopens the connection onCreate closed; the success, error and parse-failure paths
			// each close it again.
			dataBase.openDataBase();
			String errorText = jSon.getString("error_text");
			// An empty error_text means success; any other text is shown to the user and the
			// screen stays open for another attempt.
			if(errorText.equals("")){
				JSONObject data = jSon.getJSONObject("data");
				cursor = dataBase.getMopomonTabel();
				cursor.close();
				if(!action.equals("edit"))
				{
					// Stores the new mopomon with the id, stats, ap and sp from the server reply;
					// the remaining columns are given 0.
					dataBase.insertMopomon(data.getInt("id"), data.getInt("monster_id"), data.getInt("player_id"), data.getString("name"), 0, data.getInt("level"), data.getInt("evolution_level"), data.getInt("experience"), data.getInt("evolution_experience"), data.getInt("str"), data.getInt("int"), data.getInt("vit"), data.getInt("dex"), data.getInt("spd"), data.getInt("sta"), 0, 0, 0, 0, 0, 0, 0, 0, 0, data.getInt("ap"), data.getInt("sp"));
					
					// Each skill in the reply is stored against the new mopomon's id.
					JSONArray skillData = data.getJSONArray("skill");
					int skillDataLength = skillData.length();
							
					for(int i=0;i<skillDataLength;i++){
						dataBase.insertMopomonSkill(data.getInt("id"),  skillData.getJSONObject(i).getInt("skill_id"), skillData.getJSONObject(i).getInt("skill_level"), skillData.getJSONObject(i).getInt("id"));
					}
					
					// The database is closed before the new ids and name are saved on the
					// application object, which is where edit mode in onCreate reads its ids.
					dataBase.close();
					
					((MopomonApplication) this.getApplication()).setMopomonId(data.getInt("id"));
					((MopomonApplication) this.getApplication()).setMonsterId(data.getInt("monster_id"));
					((MopomonApplication) this.getApplication()).setMopomonName(data.getString("name"));
					
					loadingProcess.dismiss();
					// The skill editor gets from=stat, and this activity finishes below, so back
					// from there does not return here.
					sendId.putString("from", "stat");
					startActivity(new Intent(getBaseContext(), MonsterSkillEditorActivity.class).putExtras(sendId));
				}else{
					// The local row gets the stats echoed by the server but the local currentPoint
					// as remaining points.
					dataBase.updateMopomonStats(mopomonId, data.getInt("str"), data.getInt("int"), data.getInt("vit"), data.getInt("dex"), data.getInt("spd"), data.getInt("sta"), currentPoint);
					
					cursor = dataBase.getMopomonTabel();
					while (cursor.moveToNext()){
					}
					cursor.close();
					dataBase.close();
					
					loadingProcess.dismiss();
					Toast toast = Toast.makeText(getApplicationContext(), "Mopomon Stats Updated", Toast.LENGTH_LONG);
					toast.show();
				}
				// Both success paths close this screen.
				finish();
			}else{
				dataBase.close();
				loadingProcess.dismiss();
				Toast toast = Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_LONG);
				toast.show();
			}
		} catch (JSONException e) {
			// A malformed reply closes the database, dismisses the dialog and shows the parser message.
			dataBase.close();
			loadingProcess.dismiss();
			Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG);
			toast.show();
		}
		
	}
	
	@Override
	public void onBackPressed(){
		// Back does nothing while a save is in flight.
		if(!loadingProcess.isShowing()){
			// In "set" mode back returns to the monster selection screen explicitly; edit mode
			// simply closes.
			if(action.equals("set")){
				startActivity(new Intent(this, MonsterSelectionActivity.class));
			}
			finish();
		}
	}
}
