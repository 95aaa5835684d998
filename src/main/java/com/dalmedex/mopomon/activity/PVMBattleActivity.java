/*
 * Runs one player-versus-monster battle on AndEngine: the player's Mopomon fights a DungeonMonster
 * chosen by the launching intent. AndEngine drives setup through onLoadEngine, onLoadResources and
 * onLoadScene, after which a loading scene uploads every texture atlas one per frame and then
 * installs the battle scene built by onAssetsLoaded. Each round, startRound opens a 3-second
 * gesture window; a 0.1 s timer counts it, runs the enemy AI and closes it, then startAnimation
 * picks the first attacker and onMonsterAnimationEnd chains the second attack or the next round.
 * When a monster reports the end state, endGame shows the result scene and posts the outcome in a
 * SubmitBattleResultTask, whose JSON reply fills in the experience gained.
 */
package com.dalmedex.mopomon.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dalmedex.mopomon.component.DungeonMonster;
import com.dalmedex.mopomon.component.GesturePoint;
import com.dalmedex.mopomon.component.IGestureListener;
import com.dalmedex.mopomon.component.IMonsterListener;
import com.dalmedex.mopomon.component.Monster;
import com.dalmedex.mopomon.component.Mopomon;
import com.dalmedex.mopomon.component.Skill;
import com.dalmedex.mopomon.utility.MopomonApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.anddev.andengine.audio.music.Music;
import org.anddev.andengine.audio.music.MusicFactory;
import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.audio.sound.SoundFactory;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.scene.CameraScene;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.entity.util.FPSLogger;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.font.FontFactory;
import org.anddev.andengine.opengl.texture.Texture;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.sensor.accelerometer.AccelerometerData;
import org.anddev.andengine.sensor.accelerometer.IAccelerometerListener;
import org.anddev.andengine.ui.activity.BaseGameActivity;
import org.anddev.andengine.util.HorizontalAlign;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own scene touches, the accelerometer, the nine GesturePoint callbacks and both
 * monsters' animation callbacks; round state lives in fields touched from the engine update
 * thread, java.util.Timer threads and the UI thread, and several round-changing methods are
 * synchronized on the activity.
 */
public class PVMBattleActivity
		extends BaseGameActivity
		implements IAccelerometerListener, IGestureListener, IMonsterListener, Scene.IOnSceneTouchListener {
	/**
	 * Values for gameStatus; onMonsterAnimationEnd also reads GAME_RUNNING and GAME_END as the
	 * status code a monster reports when its animation finishes.
	 */
	public static final int	GAME_NOT_STARTED	= 0;

	public static final int	GAME_RUNNING		= 1;

	public static final int	GAME_END			= 2;

	public static final int	GAME_PAUSED			= 3;

	/* Tool Vars */
	private int					screenWidth			= 800;

	/**
	 * Logical 800x480 resolution for the camera and every absolute position in this class
	 * (sprites, result panels, gesture grid); RatioResolutionPolicy scales it to the device while
	 * keeping the ratio.
	 */
	private int					screenHeight		= 480;

	private Engine				engine;

	private Camera				camera;

	private Scene				battleScene;

	private Scene				loadingScene;

	private Scene				resultScene;

	/**
	 * Overlay shown as loadingScene's child while primaryTexture is uploaded; built by
	 * createLoadScene and shown again by onResume.
	 */
	protected CameraScene		loadScene;

	protected TextureRegion		loadingImage;

	/**
	 * Uploaded on its own in onLoadResources so the loading image is ready before the other
	 * atlases; onLoadScene polls it.
	 */
	protected BitmapTextureAtlas	loadingTexture;

	protected int				dungeonMopomonId;

	/**
	 * Parsed from the "battle_id" extra and sent zero-padded as the id field of the result post.
	 */
	protected int				battleId			= 0;

	/**
	 * Chooses which side each sprite, status bar and skill is placed on (the enemy always gets the
	 * negation) and settles the last tie in startAnimation.
	 */
	protected boolean			isInitiator			= false;

	/**
	 * Every battle atlas in upload order: eight fixed atlases at 0-7, then one per player skill,
	 * then one per enemy skill; loadTextures and onResume walk it by index.
	 */
	protected Texture[]			primaryTexture;

	/**
	 * Cursor into primaryTexture shared by loadTextures and the unload pass in onResume; each
	 * resets it to 0 before walking.
	 */
	protected int				textureCount;

	/* Game Vars */
	protected boolean			isGestureActive		= false;

	/**
	 * Set once the player's stroke matched a usable skill; from then on touches and shakes are
	 * ignored until onGestureStart clears it in the next window.
	 */
	protected boolean			isGestureComplete	= false;

	/**
	 * Window length in 0.1 s checker ticks, so 30 gives 3 seconds; startRound uses one past it,
	 * 31, as the time of a side that cast nothing.
	 */
	protected int				maxGestureTime		= 30;

	/**
	 * Ticks elapsed in the current window; 0 tells the checker to show the grid through
	 * onGestureStart on its next tick.
	 */
	protected int				gestureCounter;

	protected int				gameStatus			= GAME_NOT_STARTED;

	protected boolean			isPlayerGoFirst		= true;

	/**
	 * Grid indices touched in order, e.g. touching points 0, 4 and 8 yields "048"; used as the key
	 * into the player's skills.
	 */
	protected String			playerGestureCode;

	protected String			enemyGestureCode;

	/**
	 * Tick count at which the player's stroke completed; the lower of the two times attacks first.
	 */
	protected int				playerGestureTime;

	/**
	 * The enemy's chosen skill time converted to ticks by the checker.
	 */
	protected int				enemyGestureTime;

	/**
	 * Incremented by each startRound.
	 */
	protected int				round				= 0;

	/* Mopomon Vars */
	protected int				playerMopomonId;

	protected Mopomon			playerMopomon;

	protected DungeonMonster	enemyMopomon;

	/* Scene Object Vars */
	private Entity				backgroundLayer;

	private Entity				monsterLayer;

	private Entity				statusLayer;

	private Entity				gestureLayer;

	private Sprite				backgroundSprite;

	private Sprite				winBackgroundSprite;

	private Sprite				winTitleSprite;

	private Sprite				loseBackgroundSprite;

	private Sprite				loseTitleSprite;

	private Sprite				continueButtonSprite;

	protected ChangeableText	experienceText;

	protected ChangeableText	evoExperienceText;

	protected ChangeableText	levelUpText;

	/**
	 * 3x3 grid stored row-major, index = row * 3 + column; each point reports this index to
	 * onGesturePointTouch.
	 */
	private GesturePoint		gesturePoints[];

	/**
	 * 70% opaque black overlay that dims the battle while the grid is shown.
	 */
	private Rectangle			gestureBackground;

	private Rectangle			resultBackground;

	private Rectangle			resultSubBackground;

	private Rectangle			resultSubBackground2;

	/* Sound and Music Vars */
	private Sound				gestureSound;

	private Sound				gestureSuccessSound;

	private Sound				gestureFailSound;

	private Sound				resultSound;

	protected Music				backgroundMusic;

	/* Acceleromenter Vars */
	private float				accelerometerX;

	private float				accelerometerY;

	private float				accelerometerZ;

	/**
	 * A change above this on any single axis between consecutive readings counts as a shake.
	 */
	private float				accelerometerThreshold	= 10;

	/**
	 * Result of the latest reading handled inside the gesture window.
	 */
	protected boolean			isShaked				= false;

	/**
	 * Stamped at the start and end of each loading callback.
	 */
	protected long				startTime;

	protected long				endTime;

	/**
	 * Copied from endGame's argument so preSubmitBattleResult can send the win flag.
	 */
	private boolean				isPlayerWins;

	@Override
	public void onLoadComplete() {
	}

	/**
	 * Builds a fullscreen landscape engine with sound and music enabled, then reads the battle
	 * ids; both extras must be decimal strings or Integer.parseInt throws.
	 */
	@Override
	public Engine onLoadEngine() {
		startTime = System.currentTimeMillis();

		camera = new Camera(0, 0, screenWidth, screenHeight);
		EngineOptions engineOptions = new EngineOptions(true, EngineOptions.ScreenOrientation.LANDSCAPE,
				new RatioResolutionPolicy(screenWidth, screenHeight), camera);
		engineOptions.setNeedsMusic(true);
		engineOptions.setNeedsSound(true);
		engine = new Engine(engineOptions);

		/* Get battle information. */
		Intent launchIntent = getIntent();
		// The player's Mopomon id comes from the application object, not from the intent.
		playerMopomonId = ((MopomonApplication) getApplicationContext()).getMopomonId();
		battleId = Integer.parseInt(launchIntent.getExtras().getString("battle_id"));
		dungeonMopomonId = Integer.parseInt(launchIntent.getExtras().getString("monster_id"));

		endTime = System.currentTimeMillis();

		return engine;
	}

	/**
	 * Creates both monsters, all texture regions, sprites, fonts, the gesture grid, sounds, skill
	 * assets and music, and fills primaryTexture; only loadingTexture and the fonts are handed to
	 * the managers here, the other atlases are uploaded later by loadTextures.
	 */
	@Override
	public void onLoadResources() {
		startTime = System.currentTimeMillis();

		/* Create player and enemy mopomon entity. */
		try {
			playerMopomon = new Mopomon(getApplicationContext(), playerMopomonId);
			enemyMopomon = new DungeonMonster(getApplicationContext(), dungeonMopomonId);
			// Each monster gets the other as enemy and this activity as listener, so the end of
			// its animations reaches onMonsterAnimationEnd.
			playerMopomon.setEnemy(enemyMopomon);
			playerMopomon.setMonsterListener(this);
			enemyMopomon.setEnemy(playerMopomon);
			enemyMopomon.setMonsterListener(this);
		} catch (Exception e) {
			finish();
		}

		/* Create all resource needed by the battle scene texture here. */
		// Create texture atlas
		BitmapTextureAtlas battleTexture = new BitmapTextureAtlas(2048, 2048, TextureOptions.BILINEAR);
		BitmapTextureAtlas playerMopomonTextureAtlas = new BitmapTextureAtlas(2048, 2048, TextureOptions.BILINEAR);
		BitmapTextureAtlas enemyMopomonTextureAtlas = new BitmapTextureAtlas(2048, 2048, TextureOptions.BILINEAR);
		BitmapTextureAtlas font = new BitmapTextureAtlas(1024, 1024, TextureOptions.BILINEAR);
		BitmapTextureAtlas smallFont = new BitmapTextureAtlas(512, 512, TextureOptions.BILINEAR);
		BitmapTextureAtlas castingTexture = new BitmapTextureAtlas(2048, 512, TextureOptions.BILINEAR);
		BitmapTextureAtlas heavyAtkTexture = new BitmapTextureAtlas(2048, 256, TextureOptions.BILINEAR);
		BitmapTextureAtlas lightAtkTexture = new BitmapTextureAtlas(2048, 256, TextureOptions.BILINEAR);

		// Set base path for textures
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");

		// Create texture region by texture
		TextureRegion battleBackground = BitmapTextureAtlasTextureRegionFactory.createFromAsset(battleTexture,
				getApplicationContext(), "background_battle.jpg", 0, 0);
		// battleTexture packs the screens in one 2048 atlas: the three 800x480 backgrounds stacked
		// at y 0, 480 and 960, and the titles, button, status bar and gesture tiles in the column
		// starting at x 800.
		TextureRegion winBackground = BitmapTextureAtlasTextureRegionFactory.createFromAsset(battleTexture,
				getApplicationContext(), "background_win.png", 0, 480);
		TextureRegion loseBackground = BitmapTextureAtlasTextureRegionFactory.createFromAsset(battleTexture,
				getApplicationContext(), "background_lose.png", 0, 960);
		TextureRegion winTitle = BitmapTextureAtlasTextureRegionFactory.createFromAsset(battleTexture,
				getApplicationContext(), "title_win.png", 800, 0);
		TextureRegion loseTitle = BitmapTextureAtlasTextureRegionFactory.createFromAsset(battleTexture,
				getApplicationContext(), "title_lose.png", 800, 99);
		TextureRegion continueButton = BitmapTextureAtlasTextureRegionFactory.createFromAsset(battleTexture,
				getApplicationContext(), "button_continue.png", 800, 199);
		TextureRegion statusBar = BitmapTextureAtlasTextureRegionFactory.createFromAsset(battleTexture,
				getApplicationContext(), "frame_statusbar.png", 800, 260);
		// Two tiles side by side; onGesturePointTouch switches a point to tile 1 when it is
		// touched.
		TiledTextureRegion gestureTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(battleTexture,
				getApplicationContext(), "gesture.png", 800, 313, 2, 1);
		TiledTextureRegion castingEffect = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(castingTexture,
				getApplicationContext(), "effect_casting.png", 0, 0, 12, 2);
		TiledTextureRegion heavyAtkEffect = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(heavyAtkTexture,
				getApplicationContext(), "effect_heavyatk.png", 0, 0, 10, 1);
		TiledTextureRegion lightAtkEffect = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(lightAtkTexture,
				getApplicationContext(), "effect_lightatk.png", 0, 0, 9, 1);

		// Monster sheets are 7 columns by 8 rows; the icon goes in the same atlas directly below
		// the sheet, at y equal to the sheet's height.
		TiledTextureRegion playerMopomonTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(playerMopomonTextureAtlas,
				this, "monster/" + playerMopomon.getSpritePath(), 0, 0, 7, 8);
		TiledTextureRegion enemyMopomonTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(enemyMopomonTextureAtlas,
				this, "monster/" + enemyMopomon.getSpritePath(), 0, 0, 7, 8);

		TextureRegion playerIconTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(playerMopomonTextureAtlas,
				this, "monster/" + playerMopomon.getIconPath(), 0, playerMopomonTextureRegion.getHeight());
		TextureRegion enemyIconTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(enemyMopomonTextureAtlas,
				this, "monster/" + enemyMopomon.getIconPath(), 0, enemyMopomonTextureRegion.getHeight());

		backgroundSprite = new Sprite(0, 0, battleBackground);
		winBackgroundSprite = new Sprite(0, 0, winBackground);
		loseBackgroundSprite = new Sprite(0, 0, loseBackground);
		winTitleSprite = new Sprite(230, 80, winTitle);
		loseTitleSprite = new Sprite(230, 80, loseTitle);
		// Tapping closes the activity; the button only becomes touchable once
		// postSubmitBattleResult registers it on the result scene.
		continueButtonSprite = new Sprite(340, 350, continueButton) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				finish();
				return true;
			};
		};

		FontFactory.setAssetBasePath("font/");
		Font defaultFont = new Font(font, Typeface.create(Typeface.DEFAULT, Typeface.NORMAL), 20, true, Color.BLACK);
		Font boldFont = FontFactory.createFromAsset(font, this, "adlib bt.ttf", 18, true, Color.WHITE);
		Font smallBoldFont = FontFactory.createFromAsset(smallFont, this, "adlib bt.ttf", 11, true, Color.WHITE);

		// Create gesture point
		int yPadding, gestureSpace, xPadding;
		// Centres a 3x3 grid whose pitch is one tile plus a gap. With 60 px tiles: yPadding = (480
		// - 270) / 2 = 105, gestureSpace = (480 - 180 - 210) / 2 + 60 = 105, xPadding = (800 - (60
		// + 210)) / 2 = 265, so the points sit at x 265, 370, 475 and y 105, 210, 315.
		yPadding = (int) ((screenHeight - (gestureTextureRegion.getTileHeight() * 4.5)) / 2.0);
		gestureSpace = (int) ((screenHeight - (gestureTextureRegion.getTileHeight()) * 3 - (yPadding * 2)) / 2)
				+ gestureTextureRegion.getTileHeight();
		xPadding = (int) ((screenWidth - (gestureTextureRegion.getTileWidth() + (gestureSpace * 2))) / 2);
		gesturePoints = new GesturePoint[9];
		gesturePoints[0] = new GesturePoint(xPadding, yPadding, gestureTextureRegion.getTileWidth(),
				gestureTextureRegion.getTileHeight(), gestureTextureRegion, 0, this);
		// Points 1-8 get deep copies of the tiled region so each point can show its own tile
		// independently.
		gesturePoints[1] = new GesturePoint(xPadding + gestureSpace, yPadding, gestureTextureRegion.getTileWidth(),
				gestureTextureRegion.getTileHeight(), gestureTextureRegion.deepCopy(), 1, this);
		gesturePoints[2] = new GesturePoint(xPadding + gestureSpace * 2, yPadding, gestureTextureRegion.getTileWidth(),
				gestureTextureRegion.getTileHeight(), gestureTextureRegion.deepCopy(), 2, this);
		gesturePoints[3] = new GesturePoint(xPadding, yPadding + gestureSpace, gestureTextureRegion.getTileWidth(),
				gestureTextureRegion.getTileHeight(), gestureTextureRegion.deepCopy(), 3, this);
		gesturePoints[4] = new GesturePoint(xPadding + gestureSpace, yPadding + gestureSpace, gestureTextureRegion.getTileWidth(),
				gestureTextureRegion.getTileHeight(), gestureTextureRegion.deepCopy(), 4, this);
		gesturePoints[5] = new GesturePoint(xPadding + gestureSpace * 2, yPadding + gestureSpace, gestureTextureRegion.getTileWidth(),
				gestureTextureRegion.getTileHeight(), gestureTextureRegion.deepCopy(), 5, this);
		gesturePoints[6] = new GesturePoint(xPadding, yPadding + gestureSpace * 2, gestureTextureRegion.getTileWidth(),
				gestureTextureRegion.getTileHeight(), gestureTextureRegion.deepCopy(), 6, this);
		gesturePoints[7] = new GesturePoint(xPadding + gestureSpace, yPadding + gestureSpace * 2, gestureTextureRegion.getTileWidth(),
				gestureTextureRegion.getTileHeight(), gestureTextureRegion.deepCopy(), 7, this);
		gesturePoints[8] = new GesturePoint(xPadding + gestureSpace * 2, yPadding + gestureSpace * 2, gestureTextureRegion.getTileWidth(),
				gestureTextureRegion.getTileHeight(), gestureTextureRegion.deepCopy(), 8, this);

		// Create background rectangle
		gestureBackground = new Rectangle(0, 0, screenWidth, screenHeight);
		gestureBackground.setColor(0, 0, 0, 0.7f);

		resultBackground = new Rectangle(0, 0, screenWidth, screenHeight);
		resultBackground.setColor(0, 0, 0, 0.8f);

		// Two nested translucent panels behind the result text; endGame attaches the larger one
		// first so the smaller draws over it.
		resultSubBackground = new Rectangle(120, 130, 560, 220);
		resultSubBackground.setColor(0, 0, 0, 0.5f);

		resultSubBackground2 = new Rectangle(110, 120, 580, 240);
		resultSubBackground2.setColor(0, 0, 0, 0.7f);

		// The player side gets isInitiator and the enemy its negation, placing the monsters on
		// opposite sides; these calls must run before the skill loops below, which read each
		// sprite's position and size.
		playerMopomon.createSprite(screenWidth, screenHeight, isInitiator, playerMopomonTextureRegion);
		playerMopomon.createIconSprite(screenWidth, screenHeight, isInitiator, playerIconTextureRegion);
		playerMopomon.createStatusBar(screenWidth, screenHeight, isInitiator, statusBar, smallBoldFont);
		enemyMopomon.createSprite(screenWidth, screenHeight, !isInitiator, enemyMopomonTextureRegion);
		enemyMopomon.createIconSprite(screenWidth, screenHeight, !isInitiator, enemyIconTextureRegion);
		// The enemy takes deep copies of the shared regions so its bar and effects animate
		// independently of the player's.
		enemyMopomon.createStatusBar(screenWidth, screenHeight, !isInitiator, statusBar.deepCopy(), smallBoldFont);
		playerMopomon.createEffectSprite(castingEffect, lightAtkEffect, heavyAtkEffect);
		enemyMopomon.createEffectSprite(castingEffect.deepCopy(), lightAtkEffect.deepCopy(), heavyAtkEffect.deepCopy());
		playerMopomon.createDamageText(boldFont);
		enemyMopomon.createDamageText(boldFont);

		// The last argument is the largest number of characters the text can later be set to.
		experienceText = new ChangeableText(320, 200, boldFont, "EXP: 0", HorizontalAlign.LEFT, 24);

		evoExperienceText = new ChangeableText(275, 240, boldFont, "EVO EXP: 0", HorizontalAlign.LEFT, 24);

		levelUpText = new ChangeableText(350, 280, boldFont, "LOADING...", HorizontalAlign.CENTER, 10);

		/* Create sound assets. */
		// Set base path
		SoundFactory.setAssetBasePath("sfx/");

		try {
			gestureSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), this, "gesture_touch.ogg");
			gestureSuccessSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), this, "gesture_success.ogg");
			gestureFailSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), this, "gesture_fail.ogg");
			resultSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), this, "result_win.ogg");

			// Create player's mopomon sound
			for (int i = 0; i < 8; i++) {
				try {
					// Each monster has eight sound slots; a missing asset only logs and leaves
					// that slot unset without stopping the loop.
					playerMopomon.setSound(i, SoundFactory.createSoundFromAsset(engine.getSoundManager(), this, "monster/" + playerMopomon.getSoundPath(i)));
				} catch (Exception e) {
					Log.e("MopomonBattle", "Player mopomon sound-" + i + " is not exist");
				}
			}

			// Create enemy's mopomon sound
			for (int i = 0; i < 8; i++) {
				try {
					enemyMopomon.setSound(i, SoundFactory.createSoundFromAsset(engine.getSoundManager(), this, "monster/" + enemyMopomon.getSoundPath(i)));
				} catch (Exception e) {
					Log.e("MopomonBattle", "Enemy mopomon sound-" + i + " is not exist");
				}
			}
		} catch (IOException e) {
			Log.e("MopomonBattle", "Sound Erro: " + e.getMessage());
			finish();
		}

		// Create player's mopomon skill texture and sound
		Iterator<Skill> playerSkillIterator = playerMopomon.getSkillMap().values().iterator();
		Vector<BitmapTextureAtlas> skillTextureVector = new Vector<BitmapTextureAtlas>();
		// One 2048 atlas per skill, holding a single row of getFrame() frames. The player's skills
		// are told the player is their own side and the enemy the target; the enemy loop below
		// swaps the two setters. A skill that throws is skipped without logging, and if it throws
		// before createSprite it keeps no sprite, so onAssetsLoaded's null check leaves it out.
		while (playerSkillIterator.hasNext()) {
			try {
				Skill skill = playerSkillIterator.next();
				BitmapTextureAtlas texture = new BitmapTextureAtlas(2048, 2048);
				TiledTextureRegion region = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(texture, this, "skill/" + skill.getSpritePath(),
						0, 0, skill.getFrame(), 1);
				skill.createSprite(region, isInitiator);
				skill.setPlayerSpriteProperties(playerMopomon.getX(), playerMopomon.getY(), (int) playerMopomon.getSprite().getWidth(), (int) playerMopomon.getSprite().getHeight());
				skill.setEnemySpriteProperties(enemyMopomon.getX(), enemyMopomon.getY(), (int) enemyMopomon.getSprite().getWidth(), (int) enemyMopomon.getSprite().getHeight());
				skill.calculateSpriteProperties();
				skillTextureVector.add(texture);
				// Skills with an empty sound path get no sound.
				if (!skill.getSoundPath().equals("")) {
					skill.setSound(SoundFactory.createSoundFromAsset(engine.getSoundManager(), this, "skill/" + skill.getSoundPath()));
				}
			} catch (Exception e) {
			}
		}

		// Create enemy's mopomon skill texture and sound
		Iterator<Skill> enemySkillIterator = enemyMopomon.getSkillMap().values().iterator();
		Vector<BitmapTextureAtlas> enemySkillTextureVector = new Vector<BitmapTextureAtlas>();
		while (enemySkillIterator.hasNext()) {
			try {
				Skill skill = enemySkillIterator.next();
				BitmapTextureAtlas texture = new BitmapTextureAtlas(2048, 2048);
				TiledTextureRegion region = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(texture, this, "skill/" + skill.getSpritePath(),
						0, 0, skill.getFrame(), 1);
				skill.createSprite(region, !isInitiator);
				// Swapped relative to the player loop: for an enemy skill the enemy is its own
				// side and the player is the target.
				skill.setEnemySpriteProperties(playerMopomon.getX(), playerMopomon.getY(), (int) playerMopomon.getSprite().getWidth(), (int) playerMopomon.getSprite().getHeight());
				skill.setPlayerSpriteProperties(enemyMopomon.getX(), enemyMopomon.getY(), (int) enemyMopomon.getSprite().getWidth(), (int) enemyMopomon.getSprite().getHeight());
				skill.calculateSpriteProperties();
				enemySkillTextureVector.add(texture);
				if (!skill.getSoundPath().equals("")) {
					skill.setSound(SoundFactory.createSoundFromAsset(engine.getSoundManager(), this, "skill/" + skill.getSoundPath()));
				}
			} catch (Exception e) {
				Log.d("MopomonBattle", "Error in skill creation [E]: " + e.getMessage());
			}
		}

		/* Create music asset. */
		MusicFactory.setAssetBasePath("mfx/");

		try {
			// Looped at half the music's current volume; endGame fades it out.
			backgroundMusic = MusicFactory.createMusicFromAsset(gameEngine.getMusicManager(), this, "bgm_battle.ogg");
			backgroundMusic.setLooping(true);
			// Make the music lighter
			backgroundMusic.setVolume(backgroundMusic.getVolume() * 0.5f);
		} catch (IOException e) {
			Log.e("MopomonBattle", e.getMessage());
			finish();
		}

		// Layout of primaryTexture: 8 fixed atlases, then player skill atlases from index 8, then
		// enemy skill atlases after them. With 3 player and 2 enemy skills the array has 13 slots
		// and the enemy atlases sit at 11 and 12.
		int orginSize = 8;
		primaryTexture = new Texture[orginSize + skillTextureVector.size() + enemySkillTextureVector.size()];
		primaryTexture[0] = battleTexture;
		primaryTexture[1] = playerMopomonTextureAtlas;
		primaryTexture[2] = enemyMopomonTextureAtlas;
		primaryTexture[3] = castingTexture;
		primaryTexture[4] = heavyAtkTexture;
		primaryTexture[5] = lightAtkTexture;
		primaryTexture[6] = font;
		primaryTexture[7] = smallFont;

		for (int i = 0; i < skillTextureVector.size(); i++) {
			primaryTexture[orginSize + i] = skillTextureVector.get(i);
		}

		int index;
		for (int i = 0; i < enemySkillTextureVector.size(); i++) {
			index = orginSize + skillTextureVector.size() + i;
			primaryTexture[index] = enemySkillTextureVector.get(i);
		}

		loadingTexture = new BitmapTextureAtlas(1024, 1024, TextureOptions.BILINEAR);
		loadingImage = BitmapTextureAtlasTextureRegionFactory.createFromAsset(loadingTexture, getApplicationContext(), "loading.jpg", 0, 0);

		// Only the loading atlas is uploaded now; onLoadScene waits until it reports being on the
		// hardware before showing it.
		gameEngine.getTextureManager().loadTexture(loadingTexture);

		getFontManager().loadFonts(defaultFont, boldFont, smallBoldFont);

		endTime = System.currentTimeMillis();
	}

	/**
	 * Called on every checker tick, but triggers doAction only while isDoAction() reports false;
	 * startRound clears that flag with setDoAction(false) at the start of each window.
	 */
	private void callAILogic() {
		if (!enemyMopomon.isDoAction()) {
			enemyMopomon.doAction();
		}
	}

	/**
	 * Acts only in an open, running, unfinished gesture window: a jump above
	 * accelerometerThreshold on one axis between this reading and the previous stored one refills
	 * the player's ED. Axes are checked X, then Y, then Z, so at most one refill happens per
	 * reading. The stored baseline is updated only inside the window, so a window's first reading
	 * is compared with the last reading of the previous window, or with 0 at the start.
	 */
	@Override
	public void onAccelerometerChanged(AccelerometerData pAccelerometerData) {
		if (isGestureActive && gameStatus == GAME_RUNNING && !isGestureComplete) {
			isShaked = false;
			if (Math.abs(accelerometerX - pAccelerometerData.getX()) > accelerometerThreshold) {
				playerMopomon.refillED();
				isShaked = true;
			} else if (Math.abs(accelerometerY - pAccelerometerData.getY()) > accelerometerThreshold) {
				playerMopomon.refillED();
				isShaked = true;
			} else if (Math.abs(accelerometerZ - pAccelerometerData.getZ()) > accelerometerThreshold) {
				playerMopomon.refillED();
				isShaked = true;
			}
			accelerometerX = pAccelerometerData.getX();
			accelerometerY = pAccelerometerData.getY();
			accelerometerZ = pAccelerometerData.getZ();
		}
	}

	/**
	 * During the gesture window a finger lift anywhere on the battle scene ends the stroke through
	 * onGesturePointRelease, and every event is reported as handled; outside the window it returns
	 * false.
	 */
	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {

		if (isGestureActive && gameStatus == GAME_RUNNING && !isGestureComplete) {
			switch (pSceneTouchEvent.getAction()) {
			case TouchEvent.ACTION_UP:
				onGesturePointRelease();
				break;
			}

			// Set the touch event as occurred regardless the result.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Called by a GesturePoint with its grid index; appends the index to the code, shows the
	 * point's touched tile and plays the touch sound.
	 */
	@Override
	public void onGesturePointTouch(int index) {
		if (isGestureActive && gameStatus == GAME_RUNNING && !isGestureComplete) {
			// Add code part
			playerGestureCode += index;

			// Show dragging path
			gesturePoints[index].setCurrentTileIndex(1);
			gestureSound.play();
		}
	}

	/**
	 * Looks the stroke code up in the player's skills. A match with enough ED, HP and MP locks the
	 * gesture, records the current tick as the player's time (20 ticks into the window gives
	 * playerGestureTime 20) and has the Mopomon calculate the skill's damage. Any other outcome
	 * plays the fail sound and clears the code and the grid, so the player may draw again while
	 * ticks remain.
	 */
	@Override
	public synchronized void onGesturePointRelease() {
		// If the gesture is an unknown gesture, player will lose his turn, and
		// this would only happens in player side
		if (playerMopomon.getSkill(playerGestureCode) != null) {
			// If the player lack of HP, MP, or ED, then the gesture won't be
			// consider as complete.
			if (playerMopomon.hasEnoughED() && playerMopomon.hasEnoughHP() && playerMopomon.hasEnoughMP()) {
				isGestureComplete = true;
				playerGestureTime = gestureCounter;
				gestureSuccessSound.play();
				playerMopomon.calculateSkillDamage(playerGestureCode);
			} else {
				gestureFailSound.play();
				playerGestureCode = "";
				gesturePoints[0].reset();
				gesturePoints[1].reset();
				gesturePoints[2].reset();
				gesturePoints[3].reset();
				gesturePoints[4].reset();
				gesturePoints[5].reset();
				gesturePoints[6].reset();
				gesturePoints[7].reset();
				gesturePoints[8].reset();
			}
		} else {
			gestureFailSound.play();
			playerGestureCode = "";
			gesturePoints[0].reset();
			gesturePoints[1].reset();
			gesturePoints[2].reset();
			gesturePoints[3].reset();
			gesturePoints[4].reset();
			gesturePoints[5].reset();
			gesturePoints[6].reset();
			gesturePoints[7].reset();
			gesturePoints[8].reset();
		}
	}

	/**
	 * Shows the overlay and grid and lets them update again; the checker calls it on the first
	 * tick of each window.
	 */
	protected void onGestureStart() {
		isGestureComplete = false;

		gestureBackground.setVisible(true);
		gesturePoints[0].setIgnoreUpdate(false);
		gesturePoints[1].setIgnoreUpdate(false);
		gesturePoints[2].setIgnoreUpdate(false);
		gesturePoints[3].setIgnoreUpdate(false);
		gesturePoints[4].setIgnoreUpdate(false);
		gesturePoints[5].setIgnoreUpdate(false);
		gesturePoints[6].setIgnoreUpdate(false);
		gesturePoints[7].setIgnoreUpdate(false);
		gesturePoints[8].setIgnoreUpdate(false);
		gestureBackground.setIgnoreUpdate(false);
		gesturePoints[0].setVisible(true);
		gesturePoints[1].setVisible(true);
		gesturePoints[2].setVisible(true);
		gesturePoints[3].setVisible(true);
		gesturePoints[4].setVisible(true);
		gesturePoints[5].setVisible(true);
		gesturePoints[6].setVisible(true);
		gesturePoints[7].setVisible(true);
		gesturePoints[8].setVisible(true);
	}

	/**
	 * Clearing isGestureActive first stops the checker, touch, shake and point input, then the
	 * grid is reset, hidden and frozen. loadTextures also calls this once before the first round
	 * so the grid starts hidden.
	 */
	protected synchronized void onGestureEnd() {
		isGestureActive = false;

		gesturePoints[0].reset();
		gesturePoints[1].reset();
		gesturePoints[2].reset();
		gesturePoints[3].reset();
		gesturePoints[4].reset();
		gesturePoints[5].reset();
		gesturePoints[6].reset();
		gesturePoints[7].reset();
		gesturePoints[8].reset();
		gesturePoints[0].setVisible(false);
		gesturePoints[1].setVisible(false);
		gesturePoints[2].setVisible(false);
		gesturePoints[3].setVisible(false);
		gesturePoints[4].setVisible(false);
		gesturePoints[5].setVisible(false);
		gesturePoints[6].setVisible(false);
		gesturePoints[7].setVisible(false);
		gesturePoints[8].setVisible(false);
		gestureBackground.setVisible(false);
		gesturePoints[0].setIgnoreUpdate(true);
		gesturePoints[1].setIgnoreUpdate(true);
		gesturePoints[2].setIgnoreUpdate(true);
		gesturePoints[3].setIgnoreUpdate(true);
		gesturePoints[4].setIgnoreUpdate(true);
		gesturePoints[5].setIgnoreUpdate(true);
		gesturePoints[6].setIgnoreUpdate(true);
		gesturePoints[7].setIgnoreUpdate(true);
		gesturePoints[8].setIgnoreUpdate(true);
		gestureBackground.setIgnoreUpdate(true);
	}

	/**
	 * Builds the result scene, removes the grid's touch areas, fades the music and, 2 s later,
	 * shows the result scene over the battle with the result sound; the result post starts
	 * immediately, so its reply may arrive before or after the scene appears.
	 */
	public synchronized void endGame(boolean isPlayerWins) {
		resultScene.attachChild(resultBackground);

		battleScene.unregisterTouchArea(gesturePoints[0]);
		battleScene.unregisterTouchArea(gesturePoints[1]);
		battleScene.unregisterTouchArea(gesturePoints[2]);
		battleScene.unregisterTouchArea(gesturePoints[3]);
		battleScene.unregisterTouchArea(gesturePoints[4]);
		battleScene.unregisterTouchArea(gesturePoints[5]);
		battleScene.unregisterTouchArea(gesturePoints[6]);
		battleScene.unregisterTouchArea(gesturePoints[7]);
		battleScene.unregisterTouchArea(gesturePoints[8]);

		battleScene.setTouchAreaBindingEnabled(false);

		if (isPlayerWins) {
			resultScene.attachChild(winBackgroundSprite);
			resultScene.attachChild(resultSubBackground2);
			resultScene.attachChild(resultSubBackground);
			resultScene.attachChild(winTitleSprite);
		} else {
			resultScene.attachChild(loseBackgroundSprite);
			resultScene.attachChild(resultSubBackground2);
			resultScene.attachChild(resultSubBackground);
			resultScene.attachChild(loseTitleSprite);
		}

		resultScene.attachChild(experienceText);
		resultScene.attachChild(evoExperienceText);
		resultScene.attachChild(levelUpText);

		// fade music
		Timer timer = new Timer("Fade Music");
		// Every 50 ms lowers the volume by 0.05 until it is within 0.1 of zero, then stops the
		// music; from 0.5 that is eight steps and a stop, about 0.45 s. The timer also cancels
		// itself if the music has already stopped.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!backgroundMusic.isPlaying()) {
					timer.cancel();
				} else {
					if (backgroundMusic.getVolume() - 0.1f > 0) {
						backgroundMusic.setVolume(backgroundMusic.getVolume() - 0.05f);
					} else {
						backgroundMusic.stop();
						timer.cancel();
					}
				}
			}
		}, 50, 50);

		// One-shot 2 s TimerHandler on the update thread; it unregisters itself before switching
		// to the result scene.
		battleScene.registerUpdateHandler(new TimerHandler(2f, false, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				battleScene.unregisterUpdateHandler(pTimerHandler);
				battleScene.setChildScene(resultScene);
				resultSound.play();
			}
		}));

		this.isPlayerWins = isPlayerWins;
		preSubmitBattleResult();
	}

	/**
	 * Called once by loadTextures at battle start and after every exchange from startAnimation or
	 * onMonsterAnimationEnd.
	 */
	public synchronized void startRound() {
		round++;
		// The round's values are reset 1.7 s later on the engine's update thread, which runs the
		// gesture checker.
		battleScene.registerUpdateHandler(new TimerHandler(1.7f, false, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				battleScene.unregisterUpdateHandler(pTimerHandler);
				isGestureActive = true;
				enemyGestureCode = "";
				playerGestureCode = "";
				// One past the window: a side that casts nothing gets a later time than any side
				// that finishes within 30 ticks, and if neither casts the times tie and the level
				// decides.
				playerGestureTime = maxGestureTime + 1;
				enemyGestureTime = maxGestureTime + 1;
				// 0 makes the checker show the grid through onGestureStart on its next tick.
				gestureCounter = 0;
				enemyMopomon.setDoAction(false);
			}
		}));
	}

	/**
	 * This is the core battle logic which determine the sequence of each
	 * turn's animation. All player and enemy animations are activated by this
	 * method.
	 */
	public synchronized void startAnimation() {
		// Calculate who is the first attacker.
		if (playerGestureTime < enemyGestureTime) {
			// Example: player finished at tick 12 and enemy time 15 gives the player the first
			// attack; equal times fall through to level, then speed sum, then isInitiator.
			isPlayerGoFirst = true;
		} else if (playerGestureTime > enemyGestureTime) {
			isPlayerGoFirst = false;
		} else {
			// If the gesture time is the same, the mopomon with higher level
			// gets to attack first.
			if (playerMopomon.getLevel() > enemyMopomon.getLevel()) {
				isPlayerGoFirst = true;
			} else if (playerMopomon.getLevel() < enemyMopomon.getLevel()) {
				isPlayerGoFirst = false;
			} else {
				// If the level is the same, the mopomon with the higher speed
				// sum gets to attack first.
				if (playerMopomon.getSpeedSum() > enemyMopomon.getSpeedSum()) {
					isPlayerGoFirst = true;
				} else if (playerMopomon.getSpeedSum() < enemyMopomon.getSpeedSum()) {
					isPlayerGoFirst = false;
				} else {
					// If the speed sum is the same, the initiator mopomon gets
					// to attack first.
					if (isInitiator) {
						isPlayerGoFirst = true;
					} else {
						isPlayerGoFirst = false;
					}
				}
			}
		}

		// Trigger the first attacker's skill sprite and then waiting for the
		// message that the sprite animation is complete. Then the second
		// attacker's logic will be triggered. Once all of the skill sprite's
		// animation is complete, the message will send to start a new round.
		if (isPlayerGoFirst) {
			// A first attacker with no skill for its code starts the next round straight away, so
			// the second side does not attack in that exchange.
			if (playerMopomon.getSkill(playerGestureCode) != null) {
				playerMopomon.animateLastSkill();
			} else {
				startRound();
			}
		} else {
			if (enemyMopomon.getSkill(enemyGestureCode) != null) {
				enemyMopomon.animateLastSkill();
			} else {
				startRound();
			}
		}
	}

	/**
	 * Second half of each exchange. When the first attacker's animation ends with GAME_RUNNING,
	 * the other side animates if its code names a skill; when the second attacker's ends, the flag
	 * test fails and the next round starts. With the player first: player ends, enemy animates;
	 * enemy ends, !isPlayerGoFirst is false, startRound runs.
	 */
	@Override
	public void onMonsterAnimationEnd(Monster monster, int mopomonStatus) {
		switch (mopomonStatus) {
		case GAME_RUNNING:
			if (monster.equals(playerMopomon)) {
				if (isPlayerGoFirst && (enemyMopomon.getSkill(enemyGestureCode) != null)) {
					enemyMopomon.animateLastSkill();
				} else {
					startRound();
				}
			} else if (monster.equals(enemyMopomon)) {
				if (!isPlayerGoFirst && (playerMopomon.getSkill(playerGestureCode) != null)) {
					playerMopomon.animateLastSkill();
				} else {
					startRound();
				}
			} else {
				Log.e("MopomonBattle", "onMonsterAnimationEnd() | Wrong monster comparison logic");
			}
			break;
		// The monster whose animation reports GAME_END is taken as the winner: the player's
		// Mopomon gives endGame(true), any other monster endGame(false).
		case GAME_END:
			if (monster.equals(playerMopomon)) {
				endGame(true);
			} else {
				endGame(false);
			}
			break;
		}
	}

	/**
	 * Builds the result form: every id is left-padded with zeros to ten characters, e.g. battleId
	 * 42 becomes "0000000042", and the player's Mopomon id is sent both as mopomon_id and as
	 * home_mopomon_id.
	 */
	private void preSubmitBattleResult() {
		List<BasicNameValuePair> parameter = new ArrayList<BasicNameValuePair>();
		int playerId = ((MopomonApplication) getApplicationContext()).getPlayerId();
		int dungeonId = ((MopomonApplication) getApplicationContext()).getDungeonId();

		parameter.add(new BasicNameValuePair("id", String.format("%10s", battleId).replace(' ', '0')));
		parameter.add(new BasicNameValuePair("player_id", String.format("%10s", playerId).replace(' ', '0')));
		parameter.add(new BasicNameValuePair("mopomon_id", String.format("%10s", playerMopomonId).replace(' ', '0')));
		parameter.add(new BasicNameValuePair("home_mopomon_id", String.format("%10s", playerMopomonId).replace(' ', '0')));
		parameter.add(new BasicNameValuePair("away_mopomon_id", String.format("%10s", dungeonMopomonId).replace(' ', '0')));
		parameter.add(new BasicNameValuePair("method", "complete"));
		parameter.add(new BasicNameValuePair("dungeon_id", String.format("%10s", dungeonId).replace(' ', '0')));

		if (isPlayerWins) {
			parameter.add(new BasicNameValuePair("win", "1"));
		} else {
			parameter.add(new BasicNameValuePair("win", "0"));
		}

		try {
			HttpPost httpPost = new HttpPost("http://www.battle-server.example/api/battle/pvm");
			httpPost.setEntity(new UrlEncodedFormEntity(parameter, "UTF-8"));
			// The request runs on the task's background thread, and its parsed reply returns to
			// postSubmitBattleResult on the UI thread.
			SubmitBattleResultTask async = new SubmitBattleResultTask();
			async.execute(httpPost);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects a JSON object whose error_text is empty on success and whose data holds the new
	 * experience, evolution experience, levels, ap and sp; a non-empty error_text is shown as a
	 * toast, and a missing field lands in the JSONException log.
	 */
	private void postSubmitBattleResult(JSONObject result) {
		// The continue button closes the battle whether or not the result came through.
		resultScene.attachChild(continueButtonSprite);
		resultScene.registerTouchArea(continueButtonSprite);
		if (result != null) {
			try {
				final String errorText = result.getString("error_text");
				if (errorText.equals("")) {
					JSONObject data = result.getJSONObject("data");
					final int exp = data.getInt("experience");
					final int evoExp = data.getInt("evolution_experience");
					final int level = data.getInt("level");
					int evoLevel = data.getInt("evolution_level");
					int ap = data.getInt("ap");
					int sp = data.getInt("sp");

					// Compared before updateLevel so the Mopomon still reports its old level.
					if (playerMopomon.getLevel() < level) {
						levelUpText.setText("Level Up!");
					} else {
						levelUpText.setText("");
					}
					playerMopomon.updateLevel(playerMopomonId, level, evoLevel, exp, evoExp, ap, sp);

					// Counts the figures up in about 60 steps of 40 ms. With exp 130 the step is
					// ceil(130 / 60) = 3, so the text reads 3, 6, ..., 129 and clamps to 130 on
					// tick 44; a value of 0 clamps on the first tick. The timer cancels once both
					// counters reach their targets, and that tick still posts the final values to
					// the UI thread.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						int	expCounter		= 0;

						int	evoExpCounter	= 0;

						int	expInterval		= (int) Math.ceil(exp / 60.0f);

						int	evoExpInterval	= (int) Math.ceil(evoExp / 60.0f);

						@Override
						public void run() {
							if (exp - (expCounter + expInterval) <= 0) {
								expCounter = exp;
							} else {
								expCounter += expInterval;
							}

							if (evoExp - (evoExpCounter + evoExpInterval) <= 0) {
								evoExpCounter = evoExp;
							} else {
								evoExpCounter += evoExpInterval;
							}

							if (exp == expCounter && evoExp == evoExpCounter) {
								timer.cancel();
							}

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									experienceText.setText("EXP : " + expCounter);
									evoExperienceText.setText("EVO EXP : " + evoExpCounter);
								}
							});
						}
					}, 0, 40);
				} else {
					// A server-side error leaves the EXP texts at their initial values.
					Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				Log.e("PVMBattleActivity", "Error: " + e.getMessage());
			}
		} else {
			Toast.makeText(getApplicationContext(), "No response from server. Please check internet connection.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Assembles the battle scene from what onLoadResources built and returns it; loadTextures
	 * calls it once every atlas is uploaded. Layers are attached back to front (background,
	 * monsters and skills, status and effects, gesture grid), so the grid overlay draws over
	 * everything else.
	 */
	protected Scene onAssetsLoaded() {
		startTime = System.currentTimeMillis();

		battleScene = new Scene();

		// Initialize layers
		backgroundLayer = new Entity();
		monsterLayer = new Entity();
		statusLayer = new Entity();
		gestureLayer = new Entity();

		// Attach layers
		battleScene.attachChild(backgroundLayer);
		battleScene.attachChild(monsterLayer);
		battleScene.attachChild(statusLayer);
		battleScene.attachChild(gestureLayer);

		battleScene.setBackgroundEnabled(false);

		// Attach background sprite
		backgroundLayer.attachChild(backgroundSprite);

		// Attach mopomon sprite to monsterLayer
		monsterLayer.attachChild(playerMopomon.getSprite());
		monsterLayer.attachChild(enemyMopomon.getSprite());

		// Attach player's mopomon skill sprite to monsterLayer
		Iterator<Skill> playerSkillIterator = playerMopomon.getSkillMap().values().iterator();
		while (playerSkillIterator.hasNext()) {
			Skill skill = playerSkillIterator.next();
			// Skills whose creation failed before createSprite have no sprite and are left out.
			if (skill.getSprite() != null) {
				monsterLayer.attachChild(skill.getSprite());
			}
		}

		// Attach enemy's mopomon skill sprite to monsterLayer
		Iterator<Skill> enemySkillIterator = enemyMopomon.getSkillMap().values().iterator();
		while (enemySkillIterator.hasNext()) {
			Skill skill = enemySkillIterator.next();
			if (skill.getSprite() != null) {
				monsterLayer.attachChild(skill.getSprite());
			}
		}

		// Attach status sprite to statusLayer
		statusLayer.attachChild(playerMopomon.getHpBar());
		statusLayer.attachChild(playerMopomon.getMpBar());
		statusLayer.attachChild(playerMopomon.getEdBar());
		statusLayer.attachChild(playerMopomon.getStatusFrame());
		statusLayer.attachChild(playerMopomon.getHpText());
		statusLayer.attachChild(playerMopomon.getNameText());
		statusLayer.attachChild(playerMopomon.getEdText());

		// The enemy gets no ED bar or ED text; only the player's ED is displayed.
		statusLayer.attachChild(enemyMopomon.getHpBar());
		statusLayer.attachChild(enemyMopomon.getMpBar());
		statusLayer.attachChild(enemyMopomon.getStatusFrame());
		statusLayer.attachChild(enemyMopomon.getHpText());
		statusLayer.attachChild(enemyMopomon.getNameText());

		statusLayer.attachChild(playerMopomon.getDamageText());
		statusLayer.attachChild(enemyMopomon.getDamageText());

		statusLayer.attachChild(playerMopomon.getIcon());
		statusLayer.attachChild(enemyMopomon.getIcon());

		statusLayer.attachChild(playerMopomon.getCastingSprite());
		statusLayer.attachChild(playerMopomon.getLightAtkSprite());
		statusLayer.attachChild(playerMopomon.getHeavyAtkSprite());

		statusLayer.attachChild(enemyMopomon.getCastingSprite());
		statusLayer.attachChild(enemyMopomon.getLightAtkSprite());
		statusLayer.attachChild(enemyMopomon.getHeavyAtkSprite());

		playerMopomon.setStance(0, 0);
		enemyMopomon.setStance(0, 0);

		// Attach gesture points to gestureLayer
		gestureLayer.attachChild(gestureBackground);
		gestureLayer.attachChild(gesturePoints[0]);
		gestureLayer.attachChild(gesturePoints[1]);
		gestureLayer.attachChild(gesturePoints[2]);
		gestureLayer.attachChild(gesturePoints[3]);
		gestureLayer.attachChild(gesturePoints[4]);
		gestureLayer.attachChild(gesturePoints[5]);
		gestureLayer.attachChild(gesturePoints[6]);
		gestureLayer.attachChild(gesturePoints[7]);
		gestureLayer.attachChild(gesturePoints[8]);

		// Register touch areas of gesture points
		battleScene.registerTouchArea(gesturePoints[0]);
		battleScene.registerTouchArea(gesturePoints[1]);
		battleScene.registerTouchArea(gesturePoints[2]);
		battleScene.registerTouchArea(gesturePoints[3]);
		battleScene.registerTouchArea(gesturePoints[4]);
		battleScene.registerTouchArea(gesturePoints[5]);
		battleScene.registerTouchArea(gesturePoints[6]);
		battleScene.registerTouchArea(gesturePoints[7]);
		battleScene.registerTouchArea(gesturePoints[8]);

		battleScene.setTouchAreaBindingEnabled(true);

		// Gesture checker
		battleScene.registerUpdateHandler(new TimerHandler(0.1f, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if (isGestureActive && gameStatus == GAME_RUNNING) {
					// **** Update gesture status at here ****//
					if (gestureCounter == 0) {
						onGestureStart();
					}

					gestureCounter++;
					callAILogic();

					// Get enemy's mopomon skill gesture code and gesture time
					// only when the enemy choose to cast the skill.
					if (enemyMopomon.getSkillIndex() != -1) {
						enemyGestureCode = enemyMopomon.getSkillCodes()[enemyMopomon.getSkillIndex()];
						enemyGestureTime = (int) (enemyMopomon.getCalculatedGestureTime() * 10);
					}

					// Counting ED to recover
					if (enemyMopomon.isShake()) {
						enemyMopomon.setShakeCounter(enemyMopomon.getShakeCounter() + 1);
						if (enemyMopomon.getShakeCounter() == Float.parseFloat(enemyMopomon.getShakeTime()) * 10) {
							if (enemyMopomon.isShakeAndSkill()) {
								enemyMopomon.setShakeCounterToSkill(enemyMopomon.getShakeCounterToSkill() - 1);
								if (enemyMopomon.getShakeCounterToSkill() == 0) {
									enemyMopomon.setShake(false);
								}
							}
							enemyMopomon.setShakeCounter(0);
							enemyMopomon.setCurrentED(enemyMopomon.getCurrentED() + 5);
						}
					}

					// If the counter reach the maximum time, the gesture
					// will be ended. The status animation will be start
					// when the gesture is ended.
					if (gestureCounter >= maxGestureTime) {
						onGestureEnd();
						startAnimation();
					}
				}
			}
		}));

		battleScene.setOnSceneTouchListener(this);

		resultScene = new Scene();
		resultScene.setBackgroundEnabled(false);

		// From here on, accelerometer readings reach onAccelerometerChanged.
		enableAccelerometerSensor(PVMBattleActivity.this);

		endTime = System.currentTimeMillis();
		return battleScene;
	}

	/**
	 * Uploads primaryTexture one atlas at a time from loadScene's update handler: each frame asks
	 * the texture manager for the current atlas and advances only once it is on the hardware.
	 * After the last one it reloads the fonts, then on resume pops the loading overlay with
	 * back(), or on first load installs the battle scene and, unless gameStatus is already
	 * GAME_RUNNING, starts the music and the first round.
	 */
	public void loadTextures(final boolean resume) {
		textureCount = 0;
		loadScene.registerUpdateHandler(new IUpdateHandler() {
			@Override
			public void onUpdate(float pSecondsElapsed) {
				if (textureCount < primaryTexture.length) {
					gameEngine.getTextureManager().loadTexture(primaryTexture[textureCount]);
					if (primaryTexture[textureCount].isLoadedToHardware()) {
						if (textureCount == (primaryTexture.length - 1)) {
							loadScene.unregisterUpdateHandler(this);
							gameEngine.getFontManager().reloadFonts();
							if (resume) {
								loadingScene.back();
							} else {
								gameEngine.setScene(onAssetsLoaded());
								if (gameStatus != GAME_RUNNING) {
									gameStatus = GAME_RUNNING;
									backgroundMusic.play();
									onGestureEnd();
									startRound();
								}
							}
						} else {
							textureCount++;
						}
					}
				}
			}

			@Override
			public void reset() {
			}
		});
	}

	/**
	 * Wraps the loading image in a camera scene and shows it as a child of loadingScene with modal
	 * update and touch; it needs loadingImage uploaded, so onLoadScene calls it only once
	 * loadingTexture is on the hardware.
	 */
	protected void createLoadScene() {
		loadScene = new CameraScene(camera);
		loadScene.setBackgroundEnabled(false);
		loadScene.attachChild(new Sprite(0, 0, loadingImage));
		loadingScene.setChildScene(loadScene, false, true, true);
	}

	/**
	 * Returns an empty loading scene at once and polls each frame until the loading atlas is
	 * uploaded, then shows the loading image and starts loadTextures(false).
	 */
	@Override
	public Scene onLoadScene() {
		gameEngine.registerUpdateHandler(new FPSLogger());
		loadingScene = new Scene();
		loadingScene.registerUpdateHandler(new IUpdateHandler() {
			@Override
			public void onUpdate(float pSecondsElapsed) {
				if (loadingTexture.isLoadedToHardware()) {
					loadingScene.unregisterUpdateHandler(this);
					createLoadScene();
					loadTextures(false);
				}
			}

			@Override
			public void reset() {
			}
		});
		return loadingScene;
	}

	/**
	 * When the activity returns after loading, runs the upload again through the update thread in
	 * stages, each handler removing itself and queuing the next: unload the loading atlas, reload
	 * it and show the loading overlay, unload each primary atlas in order, then loadTextures(true)
	 * to upload them and step back to the battle. Before onLoadScene has run, loadingScene is null
	 * and nothing is queued.
	 */
	@Override
	protected void onResume() {
		if (loadingScene != null) {
			textureCount = 0;
			loadingScene.registerUpdateHandler(new IUpdateHandler() {
				@Override
				public void onUpdate(float pSecondsElapsed) {
					gameEngine.getTextureManager().unloadTexture(loadingTexture);
					if (!loadingTexture.isLoadedToHardware()) {
						loadingScene.unregisterUpdateHandler(this);
						loadingScene.registerUpdateHandler(new IUpdateHandler() {
							@Override
							public void onUpdate(float pSecondsElapsed) {
								gameEngine.getTextureManager().loadTexture(loadingTexture);
								if (loadingTexture.isLoadedToHardware()) {
									loadingScene.unregisterUpdateHandler(this);
									// Same overlay flags as createLoadScene; loadTextures(true)
									// later calls loadingScene.back() to remove it.
									loadingScene.setChildScene(loadScene, false, true, true);
									loadScene.registerUpdateHandler(new IUpdateHandler() {
										@Override
										public void onUpdate(float pSecondsElapsed) {
											if (textureCount < primaryTexture.length) {
												gameEngine.getTextureManager().unloadTexture(primaryTexture[textureCount]);
												if (!primaryTexture[textureCount].isLoadedToHardware()) {
													if (textureCount == (primaryTexture.length - 1)) {
														loadScene.unregisterUpdateHandler(this);
														loadTextures(true);
													} else {
														textureCount++;
													}
												}
											}
										}

										@Override
										public void reset() {
										}
									});
								}
							}

							@Override
							public void reset() {
							}
						});
					}
				}

				@Override
				public void reset() {
				}
			});
		}
		super.onResume();
	}

	/**
	 * Sends each HttpPost on a background thread, joins the reply body line by line and parses it
	 * as one JSON object; any failure leaves the result null, which postSubmitBattleResult reports
	 * as a no-response toast. With several posts, the last successful parse is kept.
	 */
	private class SubmitBattleResultTask extends AsyncTask<HttpPost, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(HttpPost... params) {
			JSONObject result = null;
			for (HttpPost param : params) {
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					HttpResponse response = client.execute(param);
					HttpEntity entity = response.getEntity();
					InputStream input = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(input));
					String tempString = "";
					StringBuffer resultStr = new StringBuffer();
					while ((tempString = reader.readLine()) != null) {
						resultStr.append(tempString);
					}
					reader.close();
					result = new JSONObject(resultStr.toString());
				} catch (Exception e) {
				} finally {
					// In finally, so each client's connections are shut down after a failure too.
					client.getConnectionManager().shutdown();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Runs on the UI thread, so postSubmitBattleResult can attach the button and show
			// toasts directly.
			postSubmitBattleResult(result);
		}
	}
}
