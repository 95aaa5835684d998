/*
 * Runs one gesture-driven battle between the player's monster and an enemy monster on AndEngine.
 * Loading goes through onLoadEngine, onLoadResources and onLoadScene. A loading scene then streams
 * gameTextures to the GPU one entry at a time, and once it finishes, onLoadComplete builds the
 * battle scene with onAssetsLoaded and starts the first round. Each round, startRound opens
 * gesture input after 1.7 s, a 0.1 s clock shows the 3x3 grid and counts ticks, and after
 * maxGestureTime ticks it closes input and calls startAnimation to pick who acts first. Touches
 * build playerGestureCode, a finger lift checks it against the player's skills, and shaking
 * refills ED. Monster animation callbacks chain the second attack or a new round, and a GAME_END
 * callback calls endGame to show the result scene.
 */
package com.dalmedex.mopomon.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;

import com.dalmedex.mopomon.component.GesturePoint;
import com.dalmedex.mopomon.component.IGestureListener;
import com.dalmedex.mopomon.component.IMonsterListener;
import com.dalmedex.mopomon.component.Monster;
import com.dalmedex.mopomon.component.Mopomon;
import com.dalmedex.mopomon.component.Skill;

import java.io.IOException;
import java.util.Iterator;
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

/**
 * The activity is its own accelerometer, gesture-point, monster-animation and scene-touch
 * listener, so all battle state lives in these fields and is changed from engine update handlers,
 * touch and sensor callbacks, and in endGame from a java.util.Timer thread.
 */
public class BattleActivity extends BaseGameActivity implements IAccelerometerListener, IGestureListener, IMonsterListener, Scene.IOnSceneTouchListener {

    /**
     * Phase values for gameStatus; onMonsterAnimationEnd also reads GAME_RUNNING and GAME_END as
     * request codes sent by the monsters, meaning continue the round or finish the battle.
     */
    public static final int GAME_NOT_STARTED = 0;
    public static final int GAME_RUNNING = 1;
    public static final int GAME_END = 2;
    public static final int GAME_PAUSED = 3;
    
    /*
     * Monsters
     */
    protected Mopomon playerMopomon;
    /**
     * onLoadResources gives each monster the other as its enemy and this activity as its listener.
     */
    protected Mopomon enemyMopomon;

    /*
     * Resources
     */
    protected Music backgroundMusic;
    private Sound gestureSuccessSound;
    private Sound gestureFailSound;
    private Sound gestureSound;
    private Sound resultSound;
    
    /*
     * Engines
     */
    private Camera camera;
    /**
     * Logical resolution; the camera, the ratio resolution policy and every hand-placed coordinate
     * in this class assume an 800x480 landscape screen.
     */
    private int screenWidth = 800;
    private int screenHeight = 480;
    private Engine engine;

    /*
     * Scene
     */
    private Scene battleScene;
    private Scene resultScene;
    
    /*
     * Game Phases
     */
    protected int gameStatus = GAME_NOT_STARTED;
    /**
     * Counts startRound calls and starts at 0, so the first round is 1.
     */
    protected int round = 0;

    /*
     * Game
     */
    protected int playerMopomonId = 1;
    /**
     * Both ids are passed to the Mopomon constructor in onLoadResources.
     */
    protected int enemyMopomonId = 2;
    /**
     * Side flag: the player's sprite, icon, status bar and skills get this value and the enemy's
     * get its negation; it also settles a full tie in startAnimation.
     */
    protected boolean isInitiator = true;

    /**
     * True from the startRound timer until onGestureEnd; the gesture clock and the touch and
     * accelerometer handlers do nothing while it is false.
     */
    protected boolean isGestureActive = false;
    /**
     * Set once a valid skill code is released, which blocks further input for the rest of the
     * window; onGestureStart clears it.
     */
    protected boolean isGestureComplete = false;
    /**
     * Ticks of the 0.1 s gesture clock in the current window; 0 means the window has not been
     * shown yet.
     */
    protected int gestureCounter;
    /**
     * Window length in ticks: 30 x 0.1 s is about 3 s.
     */
    protected int maxGestureTime = 30;
    /**
     * Tick count at which a valid gesture was completed, so lower is faster; each round resets
     * both times to maxGestureTime + 1.
     */
    protected int playerGestureTime;
    protected int enemyGestureTime;
    /**
     * Indices of touched points in touch order, e.g. touching points 0, 4 and then 8 gives "048";
     * the string is the key for getSkill.
     */
    protected String playerGestureCode;
    protected String enemyGestureCode;

    /**
     * Decided by startAnimation each round and read by onMonsterAnimationEnd to know whether the
     * other side still has to act.
     */
    protected boolean isPlayerGoFirst = true;
    protected boolean isPlayerWins = true;
    protected int battleId = 0;

    /*
     * Others
     */
    protected long startTime;
    /**
     * Each loading phase overwrites startTime and endTime with its own bounds.
     */
    protected long endTime;
    
    
    /*************************************************************************
     * Scene Elements
     ************************************************************************/
    /*
     * Layer
     */
    private Entity backgroundLayer;
    private Entity monsterLayer;
    private Entity statusLayer;
    private Entity gestureLayer;

    /*
     * Sprite-Background
     */
    private Sprite backgroundSprite;

    /*
     * Layer-Gesture
     */
    private Rectangle gestureBackground;
    /**
     * The nine points of the 3x3 grid, indexed row * 3 + column (0 top left, 4 centre, 8 bottom
     * right); the index is also the digit each point adds to the gesture code.
     */
    private GesturePoint[] gesturePoints;

    /*
     * Scene-Result
     */
    private Rectangle resultBackground;
    private Rectangle resultSubBackground;
    private Rectangle resultSubBackground2;
    /**
     * Created with placeholder text in onLoadResources; the capacities of 24, 24 and 10 characters
     * cap what can be shown through them later.
     */
    protected ChangeableText experienceText;
    protected ChangeableText evoExperienceText;
    protected ChangeableText levelUpText;
    
    private Sprite winBackgroundSprite;
    private Sprite loseBackgroundSprite;
    private Sprite winTitleSprite;
    private Sprite loseTitleSprite;
    private Sprite continueButtonSprite;
    
    
    /*************************************************************************
     * Loading Phase
     ************************************************************************/
    
    /*
     * Auxiliary
     */
    protected BitmapTextureAtlas loadingTexture;
    protected TextureRegion loadingImage;
    /**
     * Index of the next gameTextures entry to load or unload; loadTextures and the onResume chain
     * share it and each resets it to 0.
     */
    protected int textureCount;
    /**
     * Every atlas the battle needs, in load order: eight fixed atlases, then one per player skill,
     * then one per enemy skill.
     */
    protected Texture[] gameTextures;
    /**
     * Child scene holding the centred loading image while textures stream in.
     */
    protected CameraScene loadScreen;
    /**
     * Set only when loadTextures(false) finishes; onLoadComplete does nothing before that.
     */
    protected boolean isLoadingComplete;
    private Scene loadingScene;

    
    /*************************************************************************
     * Event handlers
     ************************************************************************/
    private float accelerometerX;
    /**
     * Last reading on each axis. It is stored only while input is open, so the first reading of a
     * window is compared with the last one of an earlier window, or with 0 at the start.
     */
    private float accelerometerY;
    private float accelerometerZ;
    /**
     * Change between two successive readings on one axis that counts as a shake.
     */
    private float accelerometerThreshold = 10;
    /**
     * Result of the latest reading in a window: true if any axis crossed the threshold.
     */
    protected boolean isShaked = false;
    
    /**
     * Does nothing until loadTextures has streamed every texture and set isLoadingComplete. It
     * then builds and shows the battle scene, and only if the battle is not already running does
     * it start the music, hide the grid that onAssetsLoaded attached visible, and start the first
     * round.
     */
    @Override
	public void onLoadComplete() {
		if(isLoadingComplete)
		{
			gameEngine.setScene(onAssetsLoaded());
			if(gameStatus != GAME_RUNNING)
			{
				gameStatus = GAME_RUNNING;
				backgroundMusic.play();
				onGestureEnd();
				startRound();
			}
		}
	}

	/**
	 * Builds a fullscreen, fixed-ratio 800x480 landscape engine with music and sound enabled.
	 */
	@Override
	public Engine onLoadEngine() {
		// Initialize engine
		startTime = System.currentTimeMillis();
		camera = new Camera(0, 0, screenWidth, screenHeight);
		EngineOptions engineOptions = new EngineOptions(true,EngineOptions.ScreenOrientation.LANDSCAPE,new RatioResolutionPolicy(screenWidth, screenHeight),camera);
		engineOptions.setNeedsMusic(true);
		engineOptions.setNeedsSound(true);
		engine = new Engine(engineOptions);
		endTime = System.currentTimeMillis();
		return engine;
	}

	/**
	 * Creates both monsters and every texture region, sprite, font, sound, skill sprite and the
	 * music, then fills gameTextures. Only the loading image atlas, the skill atlases and the
	 * fonts are handed to their managers here; the other atlases wait for loadTextures.
	 */
	@Override
	public void onLoadResources() {
		startTime = System.currentTimeMillis();
		
        /*************************************************************************
         * Preparation
         ************************************************************************/
		
		try{
			// Load monsters
			playerMopomon = new Mopomon(getApplicationContext(), playerMopomonId);
			enemyMopomon = new Mopomon(getApplicationContext(), enemyMopomonId);
			playerMopomon.setEnemy(enemyMopomon);
			playerMopomon.setMonsterListener(this);
			enemyMopomon.setEnemy(playerMopomon);
			enemyMopomon.setMonsterListener(this);
		}
		catch(Exception e)
		{
			finish();
		}
		
		// Atlases are packed by hand. In the background atlas the three full-screen images stack
		// down the left edge at y 0, 480 and 960, and the smaller images stack in a column at x
		// 800, so any new art must fit before the next offset.
		BitmapTextureAtlas backgroundTextureAtlas = new BitmapTextureAtlas(2048,2048,TextureOptions.BILINEAR);
		BitmapTextureAtlas playerMopomonTextureAtlas = new BitmapTextureAtlas(2048,2048,TextureOptions.BILINEAR);
		BitmapTextureAtlas enemyMopomonTextureAtlas = new BitmapTextureAtlas(2048,2048,TextureOptions.BILINEAR);
		BitmapTextureAtlas smallFontTextureAtlas = new BitmapTextureAtlas(512,512,TextureOptions.BILINEAR);
		BitmapTextureAtlas castingTextureAtlas = new BitmapTextureAtlas(2048,512,TextureOptions.BILINEAR);
		BitmapTextureAtlas heavyAtkTextureAtlas = new BitmapTextureAtlas(2048,256,TextureOptions.BILINEAR);
		BitmapTextureAtlas lightAtkTextureAtlas = new BitmapTextureAtlas(2048,256,TextureOptions.BILINEAR);
		
		// Set texture base path
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");
		
		// Create texture regions
        TextureRegion backgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, this, "background_battle.jpg", 0, 0);
        TextureRegion winBackgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, this, "background_win.png", 0, 480);
        TextureRegion loseBackgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, this, "background_lose.png", 0, 960);
        TextureRegion winTitleTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, this, "title_win.png", 800, 0);
        TextureRegion loseTitleTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, this, "title_lose.png", 800, 99);
        TextureRegion continueButtonTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, this, "button_continue.png", 800, 199);
        TextureRegion statusFrameTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, this, "frame_statusbar.png", 800, 260);
        // Two tiles side by side; a GesturePoint is switched to tile 1 when touched.
        TiledTextureRegion gestureTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(backgroundTextureAtlas, this, "gesture.png", 800, 313, 2, 1);
        TiledTextureRegion castingEffectTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(castingTextureAtlas, this, "effect_casting.png", 0, 0, 12, 2);
        TiledTextureRegion heavyAtkEffectTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(heavyAtkTextureAtlas, this, "effect_heavyatk.png", 0, 0, 10, 1);
        TiledTextureRegion lightAtkEffectTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(lightAtkTextureAtlas, this, "effect_lightatk.png", 0, 0, 9, 1);
        // Each monster sheet is a 7x8 grid of frames, and its icon sits directly below the sheet
        // in the same atlas, at y equal to the sheet height.
        TiledTextureRegion playerMopomonTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(playerMopomonTextureAtlas, this, "monster/" + playerMopomon.getSpritePath(), 0, 0, 7, 8);
        TiledTextureRegion enemyMopomonTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(enemyMopomonTextureAtlas, this, "monster/" + enemyMopomon.getSpritePath(), 0, 0, 7, 8);
        TextureRegion playerIconTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(playerMopomonTextureAtlas, this, "monster/" + playerMopomon.getIconPath(), 0, playerMopomonTextureRegion.getHeight());
        TextureRegion enemyIconTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(enemyMopomonTextureAtlas, this, "monster/" + enemyMopomon.getIconPath(), 0, enemyMopomonTextureRegion.getHeight());
        
        // Create sprites
        backgroundSprite = new Sprite(0, 0, backgroundTextureRegion);
        winBackgroundSprite = new Sprite(0, 0, winBackgroundTextureRegion);
        loseBackgroundSprite = new Sprite(0, 0, loseBackgroundTextureRegion);
        winTitleSprite = new Sprite(230, 80, winTitleTextureRegion);
        loseTitleSprite = new Sprite(230, 80, loseTitleTextureRegion);
        // Any touch event on this button, not only a release, closes the activity; endGame is what
        // registers it as a touch area.
        continueButtonSprite = new Sprite(340, 350, continueButtonTextureRegion) {
        	@Override
        	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
        		finish();
        		return true;
        	}
        };

        // Create fonts
        FontFactory.setAssetBasePath("font/");
        BitmapTextureAtlas fontTextureAtlas = new BitmapTextureAtlas(512,512,TextureOptions.BILINEAR);
        // defaultFont and standFrameFont share one 512x512 atlas, and the 11 pt font has its own.
        Font defaultFont = new Font(fontTextureAtlas, Typeface.create(Typeface.DEFAULT, Typeface.NORMAL), 20, true, Color.BLACK);
        Font standFrameFont = FontFactory.createFromAsset(fontTextureAtlas, this, "adlib bt.ttf", 18, true, Color.WHITE);
    	Font smallStandFrameFont = FontFactory.createFromAsset(smallFontTextureAtlas, this, "adlib bt.ttf", 11, true, Color.WHITE);
		
		// Define gesture points (3 row 3 columns)
		int paddingY = (int)((screenHeight - gestureTextureRegion.getTileHeight() * 4.5) / 2);
		int gestureSpace = ((screenHeight - gestureTextureRegion.getTileHeight() * 3 - paddingY * 2) / 2) + gestureTextureRegion.getTileHeight();
		// Centers the grid horizontally. With a tile width of 80 and gestureSpace of 140: (800 - (80 +
		// 280)) / 2 = 220.
		int paddingX = (screenWidth - (gestureTextureRegion.getTileWidth() + gestureSpace * 2)) / 2;
		// Point 0 keeps the original region and the others get deep copies, because a tiled region
		// holds its own current tile index; sharing one region would switch every point's tile
		// when one is touched.
		gesturePoints = new GesturePoint[9];
		gesturePoints[0] = new GesturePoint(paddingX + 0, paddingY + 0, gestureTextureRegion.getTileWidth(), gestureTextureRegion.getTileHeight(), gestureTextureRegion, 0, this); // Top Left
		gesturePoints[1] = new GesturePoint(paddingX + gestureSpace, paddingY + 0, gestureTextureRegion.getTileWidth(), gestureTextureRegion.getTileHeight(), gestureTextureRegion.deepCopy(), 1, this);
		gesturePoints[2] = new GesturePoint(paddingX + gestureSpace * 2, paddingY + 0, gestureTextureRegion.getTileWidth(), gestureTextureRegion.getTileHeight(), gestureTextureRegion.deepCopy(), 2, this);
		gesturePoints[3] = new GesturePoint(paddingX + 0, paddingY + gestureSpace * 1, gestureTextureRegion.getTileWidth(), gestureTextureRegion.getTileHeight(), gestureTextureRegion.deepCopy(), 3, this);
		gesturePoints[4] = new GesturePoint(paddingX + gestureSpace, paddingY + gestureSpace * 1, gestureTextureRegion.getTileWidth(), gestureTextureRegion.getTileHeight(), gestureTextureRegion.deepCopy(), 4, this); // Centre
		gesturePoints[5] = new GesturePoint(paddingX + gestureSpace * 2, paddingY + gestureSpace * 1, gestureTextureRegion.getTileWidth(), gestureTextureRegion.getTileHeight(), gestureTextureRegion.deepCopy(), 5, this);
		gesturePoints[6] = new GesturePoint(paddingX + 0, paddingY + gestureSpace * 2, gestureTextureRegion.getTileWidth(), gestureTextureRegion.getTileHeight(), gestureTextureRegion.deepCopy(), 6, this); // Bottom Left
		gesturePoints[7] = new GesturePoint(paddingX + gestureSpace, paddingY + gestureSpace * 2, gestureTextureRegion.getTileWidth(), gestureTextureRegion.getTileHeight(), gestureTextureRegion.deepCopy(), 7, this);
		gesturePoints[8] = new GesturePoint(paddingX + gestureSpace * 2, paddingY + gestureSpace * 2, gestureTextureRegion.getTileWidth(), gestureTextureRegion.getTileHeight(), gestureTextureRegion.deepCopy(), 8, this); // Bottom Right

		// Create a background
		gestureBackground = new Rectangle(0, 0, screenWidth, screenHeight);
		gestureBackground.setColor(0.0f, 0.0f, 0.0f, 0.7f);
		// Backdrop of the result scene; the two inset rectangles, 580x240 and 560x220, are each
		// centred on the 800x480 screen.
		resultBackground = new Rectangle(0, 0, screenWidth, screenHeight);
		resultBackground.setColor(0.0f, 0.0f, 0.0f, 0.8f);
		resultSubBackground = new Rectangle(120, 130, 560, 220);
		resultSubBackground.setColor(0.0f, 0.0f, 0.0f, 0.5f);
		resultSubBackground2 = new Rectangle(110, 120, 580, 240);
		resultSubBackground2.setColor(0.0f, 0.0f, 0.0f, 0.7f);
		
		// Create monster sprite
		playerMopomon.createSprite(screenWidth, screenHeight, isInitiator, playerMopomonTextureRegion);
		playerMopomon.createIconSprite(screenWidth, screenHeight, isInitiator, playerIconTextureRegion);
		playerMopomon.createStatusBar(screenWidth, screenHeight, isInitiator, statusFrameTextureRegion, smallStandFrameFont);
		enemyMopomon.createSprite(screenWidth, screenHeight, !isInitiator, enemyMopomonTextureRegion);
		enemyMopomon.createIconSprite(screenWidth, screenHeight, !isInitiator, enemyIconTextureRegion);
		enemyMopomon.createStatusBar(screenWidth, screenHeight, !isInitiator, statusFrameTextureRegion.deepCopy(), smallStandFrameFont);
		
		// Create skill effect
		playerMopomon.createEffectSprite(castingEffectTextureRegion, lightAtkEffectTextureRegion, heavyAtkEffectTextureRegion);
		// The enemy's effect regions are deep copies, so its tiled animations keep their current
		// tile apart from the player's.
		enemyMopomon.createEffectSprite(castingEffectTextureRegion.deepCopy(), lightAtkEffectTextureRegion.deepCopy(), heavyAtkEffectTextureRegion.deepCopy());
		
		// Create text
		playerMopomon.createDamageText(standFrameFont);
		enemyMopomon.createDamageText(standFrameFont);
		experienceText = new ChangeableText(320, 200, standFrameFont, "EXP: 12.345.678", HorizontalAlign.LEFT, 24);
		evoExperienceText = new ChangeableText(275, 240, standFrameFont, "EVO EXP: 1.234.567", HorizontalAlign.LEFT, 24);
		levelUpText = new ChangeableText(350, 280, standFrameFont, "LOADING...", HorizontalAlign.CENTER, 10);

		/************************************************************************
		 * Sound
		 ***********************************************************************/
		SoundFactory.setAssetBasePath("sfx/");
		// A missing game sound fails this whole block and closes the activity, while each monster
		// sound below has its own try, so a missing one is only logged and the other seven still
		// load.
		try {
			// Game sound effect
			gestureSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), this, "gesture_touch.ogg");
			gestureSuccessSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), this, "gesture_success.ogg");
			gestureFailSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), this, "gesture_fail.ogg");
			resultSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), this, "result_win.ogg");

			// Load the eight sounds of each monster
			int i = 0;

			// Player Mopomon
			for (i = 0; i < 8; i++) {
				try {
					playerMopomon.setSound(
							i,
							SoundFactory.createSoundFromAsset(engine.getSoundManager(), this, "monster/"
									+ playerMopomon.getSoundPath(i)));
				} catch (Exception e) {
					Log.e("BattleActivity", "Player mopomon sound-" + i + " does not exist");
				}
			}

			// Enemy Mopomon
			for (i = 0; i < 8; i++) {
				try {
					enemyMopomon.setSound(
							i,
							SoundFactory.createSoundFromAsset(engine.getSoundManager(), this, "monster/"
									+ enemyMopomon.getSoundPath(i)));
				} catch (Exception e) {
					Log.e("BattleActivity", "Enemy mopomon sound-" + i + " does not exist");
				}
			}
		} catch (IOException e) {
			Log.e("BattleActivity", e.getMessage());
			this.finish();
		}
		
		/************************************************************************
		 * Skills
		 ***********************************************************************/
		
		// Player monster skills
		Iterator<Skill> tempSkillMapIterator = playerMopomon.getSkillMap().values().iterator();
		// Each skill gets its own 2048x2048 atlas, holding getFrame() frames in a single row; the
		// atlases are collected for loading and for gameTextures, and a failure on one skill is
		// logged before the loop goes on to the next.
		Vector<BitmapTextureAtlas> playerSkillTextureAtlasVector = new Vector<BitmapTextureAtlas>();
		while(tempSkillMapIterator.hasNext())
		{
			try
			{
				Skill tempSkill = tempSkillMapIterator.next();

				// Create a texture region exclusively for every skill
				BitmapTextureAtlas th = new BitmapTextureAtlas(2048, 2048);
				TiledTextureRegion ttr = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(th, this, "skill/" + tempSkill.getSpritePath(), 0, 0, tempSkill.getFrame(), 1);
				
				// Create a tiled sprite
				tempSkill.createSprite(ttr, isInitiator);
				// Skill placement is computed from both monsters' sprite bounds, so the monster
				// sprites must exist already, and calculateSpriteProperties runs only after both
				// sides are set.
				tempSkill.setPlayerSpriteProperties(playerMopomon.getX(), playerMopomon.getY(), (int)playerMopomon.getSprite().getWidth(), (int)playerMopomon.getSprite().getHeight());
				tempSkill.setEnemySpriteProperties(enemyMopomon.getX(), enemyMopomon.getY(), (int)enemyMopomon.getSprite().getWidth(), (int)enemyMopomon.getSprite().getHeight());
				tempSkill.calculateSpriteProperties();
				
				// Save texture atlases to temp vector
				playerSkillTextureAtlasVector.add(th);
				
				// Load sound
				if (!tempSkill.getSoundPath().equals(""))
					tempSkill.setSound(SoundFactory.createSoundFromAsset(engine.getSoundManager(), this, "skill/" + tempSkill.getSoundPath()));
			}
			catch(Exception e)
			{
				Log.e("BattleActivity", "Error in creating skill sprite: " + e.getMessage());
			}
		}
		
		// Enemy monster skills
		tempSkillMapIterator = enemyMopomon.getSkillMap().values().iterator();
		Vector<BitmapTextureAtlas> enemySkillTextureAtlasVector = new Vector<BitmapTextureAtlas>();
		while(tempSkillMapIterator.hasNext())
		{
			try
			{
				Skill tempSkill = tempSkillMapIterator.next();
				
				// Create a texture region exclusively for every skill
				BitmapTextureAtlas th = new BitmapTextureAtlas(2048, 2048);
				TiledTextureRegion ttr = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(th, this, "skill/" + tempSkill.getSpritePath(), 0, 0, tempSkill.getFrame(), 1);
				
				// Create a tiled sprite
				tempSkill.createSprite(ttr, !isInitiator);
				
				// Save texture atlases to temp vector
				enemySkillTextureAtlasVector.add(th);
				
				// Set relative coordinate
				tempSkill.setEnemySpriteProperties(playerMopomon.getX(), playerMopomon.getY(), (int)playerMopomon.getSprite().getWidth(), (int)playerMopomon.getSprite().getHeight());
				// For enemy skills the roles swap: the enemy monster is passed as the skill's
				// player side and the player's monster as its enemy side, so a skill's own side is
				// always its caster.
				tempSkill.setPlayerSpriteProperties(enemyMopomon.getX(), enemyMopomon.getY(), (int)enemyMopomon.getSprite().getWidth(), (int)enemyMopomon.getSprite().getHeight());
				tempSkill.calculateSpriteProperties();
				
				// Load sound
				if (!tempSkill.getSoundPath().equals(""))
					tempSkill.setSound(SoundFactory.createSoundFromAsset(engine.getSoundManager(), this, "skill/" + tempSkill.getSoundPath()));
			}
			catch(Exception e)
			{
				Log.e("BattleActivity", "Error in creating skill sprite: " + e.getMessage());
			}
		}
		
        /*************************************************************************
         * Music
         ************************************************************************/
        MusicFactory.setAssetBasePath("mfx/");
		try{
			// The volume is halved from its value at creation, and endGame later fades it from
			// there.
			backgroundMusic = MusicFactory.createMusicFromAsset(gameEngine.getMusicManager(), this, "bgm_battle.ogg");           
			backgroundMusic.setLooping(true);
			backgroundMusic.setVolume(backgroundMusic.getVolume() * 0.5f);
		}
		catch(IOException e)
		{
			Log.e("BattleActivity", e.getMessage());
			finish();
		}
		
		// Eight fixed atlases come first. Example: 3 player skills and 2 enemy skills give 13
		// entries, with player skills at 8-10 and enemy skills from tempCapacity + 3 = 11 to 12.
		int counter = 8;
		int tempCapacity = counter;
		gameTextures = new Texture[counter + playerSkillTextureAtlasVector.size() + enemySkillTextureAtlasVector.size()];
		gameTextures[0] = backgroundTextureAtlas;
		gameTextures[1] = playerMopomonTextureAtlas;
		gameTextures[2] = enemyMopomonTextureAtlas;
		gameTextures[3] = castingTextureAtlas;
		gameTextures[4] = heavyAtkTextureAtlas;
		gameTextures[5] = lightAtkTextureAtlas;
		gameTextures[6] = fontTextureAtlas;
		gameTextures[7] = smallFontTextureAtlas;
		for(int i=0; i<playerSkillTextureAtlasVector.size(); i++)
			gameTextures[counter + i] = playerSkillTextureAtlasVector.get(i);
		counter = tempCapacity + playerSkillTextureAtlasVector.size();
		for(int i=0; i<enemySkillTextureAtlasVector.size(); i++)
			gameTextures[counter + i] = enemySkillTextureAtlasVector.get(i);
		
		/************************
		 * Loading Screen
		 ***********************/
		loadingTexture = new BitmapTextureAtlas(1024, 1024,TextureOptions.BILINEAR);
		// This atlas is sent to the texture manager at once, so the onLoadScene handler can show
		// it as soon as it reaches the GPU.
		loadingImage = BitmapTextureAtlasTextureRegionFactory.createFromAsset(loadingTexture, getApplicationContext(), "loading.jpg", 0, 0);
		gameEngine.getTextureManager().loadTexture(loadingTexture);
		
		// Loading skill textures
		Iterator<BitmapTextureAtlas> ti = playerSkillTextureAtlasVector.iterator();
		while(ti.hasNext())
		{
			engine.getTextureManager().loadTexture(ti.next());
		}
		ti = enemySkillTextureAtlasVector.iterator();
		while(ti.hasNext())
		{
			engine.getTextureManager().loadTexture(ti.next());
		}
		
		// The three fonts are registered here and reloaded by loadTextures once the last texture
		// is on the hardware.
		getFontManager().loadFonts(defaultFont,standFrameFont,smallStandFrameFont);

		endTime = System.currentTimeMillis();
	}

	/**
	 * Returns an empty scene whose handler polls every frame until the loading image is on the
	 * GPU. The handler then removes itself, so it fires once, shows the load screen, and starts
	 * streaming gameTextures.
	 */
	@Override
	public Scene onLoadScene() {
		// Periodically logs the frame rate.
		gameEngine.registerUpdateHandler(new FPSLogger());
		loadingScene = new Scene();
		loadingScene.registerUpdateHandler(new IUpdateHandler(){

			@Override
			public void onUpdate(float pSecondsElapsed) {
				if(loadingTexture.isLoadedToHardware())
				{
					loadingScene.unregisterUpdateHandler(this);
					createLoadScreen();
					loadTextures(false);
				}
			}

			@Override
			public void reset() {}

		});
		return loadingScene;
	}

	/*************************************************************************
	 * Event Handlers
	 ************************************************************************/
	@Override
	public void onAccelerometerChanged(AccelerometerData pAccelerometerData) {
		// Only while input is open, a change above the threshold on X, Y or Z since the last
		// reading refills the player's ED, at most once per reading because the else-if chain
		// stops at the first axis. Example: X going from 0.5 to -11 differs by 11.5 and refills.
		if(isGestureActive && gameStatus == GAME_RUNNING && ! isGestureComplete)
		{
			isShaked = false;
			// Check whether the shaking in the direction of X is big enough
			if (Math.abs(accelerometerX - pAccelerometerData.getX()) > accelerometerThreshold) 
			{
				playerMopomon.refillED();
				isShaked = true;
			}
			// Check whether the shaking in the direction of Y is big enough
			else if (Math.abs(accelerometerY - pAccelerometerData.getY()) > accelerometerThreshold) 
			{
				playerMopomon.refillED();
				isShaked = true;
			}
			// Check whether the shaking in the direction of Z is big enough
			else if (Math.abs(accelerometerZ - pAccelerometerData.getZ()) > accelerometerThreshold) 
			{
				playerMopomon.refillED();
				isShaked = true;
			}
			// The reading is stored even when no axis crossed the threshold, so slow drift never
			// adds up to a shake.
			accelerometerX = pAccelerometerData.getX();
			accelerometerY = pAccelerometerData.getY();
			accelerometerZ = pAccelerometerData.getZ();
		}
	}

	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
		// Consumes every scene touch while input is open, and only a finger lift acts: it is
		// treated as the end of a stroke, so the code built so far is checked.
		if(isGestureActive && gameStatus == GAME_RUNNING && ! isGestureComplete)
		{
			switch(pSceneTouchEvent.getAction())
			{
				case TouchEvent.ACTION_DOWN:
					break;
				case TouchEvent.ACTION_MOVE:
					break;
				case TouchEvent.ACTION_UP:
					onGesturePointRelease();
					break;
			}
			return true;
		}
		return false;
	}

	@Override
	public void onGesturePointTouch(int gesturePointId) {
		// The guard keeps playerGestureCode non-null, because the startRound timer that sets
		// isGestureActive first sets the code to an empty string. This method appends the index on
		// every call, even for a point already in the code.
		if(isGestureActive && gameStatus == GAME_RUNNING && ! isGestureComplete)
		{
			playerGestureCode += gesturePointId;
			gesturePoints[gesturePointId].setCurrentTileIndex(1);
			gestureSound.play();
		}
	}
	
	@Override
	public synchronized void onGesturePointRelease() {
		// If a valid gesture code is identified, set the complete flag to true and save the gesture time
		if(playerMopomon.getSkill(playerGestureCode) != null)
		{
			isGestureComplete = true;
			playerGestureTime = gestureCounter;
			gestureSuccessSound.play();
			playerMopomon.calculateSkillDamage(playerGestureCode);
		}
		else 
		{
			// else reset the gesture code that has been entered and allow user to re-construct the gesture code again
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

	/*************************************************************************
	 * Battle Action
	 ************************************************************************/
	
	/**
	 * Gesture Section
	 */
	protected void onGestureStart()
	{
		// Shows the grid and lets its entities update again. isGestureActive is left alone,
		// because the startRound timer has already set it before the first clock tick calls this.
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

	protected synchronized void onGestureEnd()
	{
		// Clears the active flag first, which stops the gesture clock and every input handler,
		// then resets, hides and freezes the grid and overlay. onLoadComplete also calls this once
		// before the first round.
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
	 * End Game
	 */
	public synchronized void endGame(boolean isPlayerWins)
	{
		// Gesture points stop taking touches at once, while the result scene is only shown 2 s
		// later by the scene change handler.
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
		// Both branches attach the same layers in the same drawing order and differ only in the
		// background and title sprites.
		if(isPlayerWins)
		{
			resultScene.attachChild(winBackgroundSprite);
			resultScene.attachChild(resultSubBackground2);
			resultScene.attachChild(resultSubBackground);
			resultScene.attachChild(winTitleSprite);
			resultScene.attachChild(continueButtonSprite);
			
			resultScene.attachChild(experienceText);
			resultScene.attachChild(evoExperienceText);
			resultScene.attachChild(levelUpText);
		}
		else
		{
			resultScene.attachChild(loseBackgroundSprite);
			resultScene.attachChild(resultSubBackground2);
			resultScene.attachChild(resultSubBackground);
			resultScene.attachChild(loseTitleSprite);
			resultScene.attachChild(continueButtonSprite);

			resultScene.attachChild(experienceText);
			resultScene.attachChild(evoExperienceText);
			resultScene.attachChild(levelUpText);
		}
		resultScene.registerTouchArea(continueButtonSprite);
		
		// Fades the music on a java.util.Timer thread every 50 ms. Each tick lowers the volume by
		// 0.05 while it is above 0.1, then stops the music and cancels the timer. Example: from
		// 0.5 this takes about eight or nine ticks, roughly 0.4 s. If the music has already
		// stopped, the timer just cancels.
		Timer musicTimer = new Timer("Fade Music");
		musicTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(!backgroundMusic.isPlaying())
					musicTimer.cancel();
				else
				{
					if(backgroundMusic.getVolume() - 0.1f > 0){
						backgroundMusic.setVolume(backgroundMusic.getVolume() - 0.05f);
					}
					else{
						backgroundMusic.stop();
						musicTimer.cancel();
					}
				}
			}
		},50,50);
		
		battleScene.registerUpdateHandler(new TimerHandler(2f, false, new ITimerCallback() {
			public void onTimePassed(TimerHandler pTimerHandler) {
				// Runs on the engine's update thread 2 s after the battle ends. The result scene is
				// shown as a child of battleScene, so the battle stays drawn beneath it.
				battleScene.unregisterUpdateHandler(pTimerHandler);
				battleScene.setChildScene(resultScene);
				resultSound.play();
			}
		}));
	}
	
	
	public synchronized void startRound()
	{
		round++;
		// The one-shot TimerHandler unregisters itself after firing, so repeated rounds do not
		// pile up handlers on battleScene.
		battleScene.registerUpdateHandler(new TimerHandler(1.7f, false, new ITimerCallback() {
			public void onTimePassed(TimerHandler pTimerHandler) {
				// Runs on the engine's update thread 1.7 s after the round starts. Both gesture
				// times start at maxGestureTime + 1 (31), so a side that records no valid gesture is
				// slower than any recorded time, which is always below 30. Resetting gestureCounter
				// to 0 makes the next clock tick call onGestureStart.
				battleScene.unregisterUpdateHandler(pTimerHandler);
				isGestureActive = true;
				enemyGestureCode = "";
				playerGestureCode = "";
				playerGestureTime = maxGestureTime + 1;
				enemyGestureTime = maxGestureTime + 1;
				gestureCounter = 0;
			}
		}));
	}
	
	/**
	 * Start Animation.
	 * Determine who goes first according to: 1. Gesture Time, 2. Mopomon Level, 3. Mopomon Speed, 4. Initiator.
	 */
	public synchronized void startAnimation()
	{
		// Example: the player finishes at tick 12 and the enemy records nothing, leaving it at 31,
		// so the player goes first. If both are 31, the levels decide, then the summed speeds,
		// then isInitiator.
		if(playerGestureTime < enemyGestureTime)
			isPlayerGoFirst = true;
		else if(playerGestureTime > enemyGestureTime)
			isPlayerGoFirst = false;
		else if(playerMopomon.getLevel() > enemyMopomon.getLevel())
			isPlayerGoFirst = true;
		else if(playerMopomon.getLevel() < enemyMopomon.getLevel())
			isPlayerGoFirst = false;
		else if(playerMopomon.getSpeedSum() > enemyMopomon.getSpeedSum())
			isPlayerGoFirst = true;
		else if(playerMopomon.getSpeedSum() < enemyMopomon.getSpeedSum())
			isPlayerGoFirst = false;
		else
		{
			if(isInitiator)
				isPlayerGoFirst = true;
			else
				isPlayerGoFirst = false;
		}
		
		// Only the first side is started here. The second side's turn, if any, is started from
		// onMonsterAnimationEnd once the first animation finishes.
		if(isPlayerGoFirst)
		{
			if(playerMopomon.getSkill(playerGestureCode) != null)
				playerMopomon.animateLastSkill();
			else
				startRound();
		}
		else
		{
			if(enemyMopomon.getSkill(enemyGestureCode) != null)
				enemyMopomon.animateLastSkill();
			else
				startRound();
		}
	}

	@Override
	public void onMonsterAnimationEnd(Monster requestor, int requestCode) {
		// After the first attacker's animation, the other side animates only if it is the one that
		// moved second and it has a valid skill; every other GAME_RUNNING case starts a new round.
		switch(requestCode)
		{
		case GAME_RUNNING:
			if(requestor.equals(playerMopomon))
			{
				if(isPlayerGoFirst && enemyMopomon.getSkill(enemyGestureCode) != null)
				{
					enemyMopomon.animateLastSkill();
				}
				else
				{
					startRound();
				}
			}
			else if(requestor.equals(enemyMopomon))
			{
				if((!isPlayerGoFirst) && playerMopomon.getSkill(playerGestureCode) != null)
				{
					playerMopomon.animateLastSkill();
				}
				else
				{
					startRound();
				}
			}
			else
			{
				Log.e("BattleActivity", "onMonsterAnimationEnd() | Wrong monster comparison logic");
			}
			break;
		case GAME_END:
			// The player is shown as the winner exactly when the player's monster is the one that
			// sent GAME_END.
			endGame(requestor.equals(playerMopomon));
			break;
		}
	}

	
	/*************************************************************************
	 * Other Methods
	 ************************************************************************/

	protected Scene onAssetsLoaded()
	{
		// Builds battleScene from the sprites made in onLoadResources, so it must run after
		// loading; it also creates resultScene and turns on the accelerometer.
		startTime = System.currentTimeMillis();
		battleScene = new Scene();
		backgroundLayer = new Entity();
		monsterLayer = new Entity();
		statusLayer = new Entity();
		gestureLayer = new Entity();

        // Put all layers onto scene
        battleScene.attachChild(backgroundLayer);
        battleScene.attachChild(monsterLayer);
        battleScene.attachChild(statusLayer);
        battleScene.attachChild(gestureLayer);
        
        // The scene clears no colour of its own, and backgroundSprite on the bottom layer is drawn
        // first.
        battleScene.setBackgroundEnabled(false);

        // Register game objects onto all layers
        backgroundLayer.attachChild(backgroundSprite);
        monsterLayer.attachChild(playerMopomon.getSprite());
        monsterLayer.attachChild(enemyMopomon.getSprite());
        
        // Attach skill sprites
        Iterator<Skill> tempSkillIterator = playerMopomon.getSkillMap().values().iterator();
        // Skill sprites share the monster layer, so they draw above the background and below the
        // status bars.
        while(tempSkillIterator.hasNext())
        	monsterLayer.attachChild(tempSkillIterator.next().getSprite());
        tempSkillIterator = enemyMopomon.getSkillMap().values().iterator();
        while(tempSkillIterator.hasNext())
        	monsterLayer.attachChild(tempSkillIterator.next().getSprite());

        statusLayer.attachChild(playerMopomon.getHpBar());
        statusLayer.attachChild(playerMopomon.getMpBar());
        statusLayer.attachChild(playerMopomon.getEdBar());
        statusLayer.attachChild(playerMopomon.getStatusFrame());
        statusLayer.attachChild(enemyMopomon.getHpBar());
        statusLayer.attachChild(enemyMopomon.getMpBar());
        statusLayer.attachChild(enemyMopomon.getStatusFrame());

        statusLayer.attachChild(playerMopomon.getDamageText());
        statusLayer.attachChild(enemyMopomon.getDamageText());
        
        statusLayer.attachChild(playerMopomon.getIcon());
        statusLayer.attachChild(enemyMopomon.getIcon());

        statusLayer.attachChild(playerMopomon.getCastingSprite());
        statusLayer.attachChild(playerMopomon.getLightAtkSprite());
        statusLayer.attachChild(playerMopomon.getHeavyAtkSprite());
        
        statusLayer.attachChild(playerMopomon.getHpText());
        statusLayer.attachChild(playerMopomon.getMpText());
        statusLayer.attachChild(playerMopomon.getNameText());
        statusLayer.attachChild(playerMopomon.getEdText());
        
        statusLayer.attachChild(enemyMopomon.getCastingSprite());
        statusLayer.attachChild(enemyMopomon.getLightAtkSprite());
        statusLayer.attachChild(enemyMopomon.getHeavyAtkSprite());
        
        playerMopomon.setStance(0, 0);
        enemyMopomon.setStance(0, 0);
        
        // Setup gesturePoints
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
        
        // Register touch event for gestures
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
        
        // Gesture clock: every 0.1 s while input is open, the first tick shows the grid, and the
        // tick that brings gestureCounter to maxGestureTime closes input and resolves the round.
        // Because onGestureEnd clears isGestureActive, the clock then idles until the next
        // startRound timer resets the counter.
        battleScene.registerUpdateHandler(new TimerHandler(0.1f,true,new ITimerCallback()
			{
				public void onTimePassed(TimerHandler pTimerHandler) {
					if(isGestureActive && gameStatus == GAME_RUNNING)
					{
						if(gestureCounter == 0)
						{
							onGestureStart();
						}
						gestureCounter++;
						if(gestureCounter >= maxGestureTime)
						{
							onGestureEnd();
							startAnimation();
						}
					}
				}
			}));
        // Lets onSceneTouchEvent see finger lifts anywhere on the screen, not only over a point.
        battleScene.setOnSceneTouchListener(this);
        resultScene = new Scene();
        resultScene.setBackgroundEnabled(false);
        
        // From here on onAccelerometerChanged receives readings, though it acts only during
        // gesture input.
        enableAccelerometerSensor(this);
		endTime = System.currentTimeMillis();
		return battleScene;
	}
	
	protected void createLoadScreen() {
		loadScreen = new CameraScene(camera);
		loadScreen.setBackgroundEnabled(false);

		// Centres the loading image: a 400x240 image would land at (200, 120).
		Sprite load = new Sprite(screenWidth / 2 - loadingImage.getWidth() / 2, screenHeight / 2 - loadingImage.getHeight() / 2, loadingImage);
		loadScreen.attachChild(load);
		// The child is modal for updates and touch but not for drawing, so loadingScene stays
		// drawn beneath it while update and touch handling go to the load screen.
		loadingScene.setChildScene(loadScreen, false, true, true);
	}
	
	/**
	 * Streams gameTextures in order, one entry at a time: each frame asks the manager to load the
	 * current entry and moves on only once that entry reports being on the hardware. After the
	 * last entry it reloads the fonts, then either drops the load screen when resuming or marks
	 * loading complete and calls onLoadComplete.
	 */
	public void loadTextures(final boolean pResume) {
		textureCount = 0;
		loadScreen.registerUpdateHandler(new IUpdateHandler() {
			public void reset() {}

			public void onUpdate(float pSecondsElapsed) {
				if (textureCount < gameTextures.length) {
					gameEngine.getTextureManager().loadTexture(gameTextures[textureCount]);
					if (gameTextures[textureCount].isLoadedToHardware())
					{
						if (textureCount == gameTextures.length - 1) {
							loadScreen.unregisterUpdateHandler(this);
							gameEngine.getFontManager().reloadFonts();

							if (pResume) {
								loadingScene.back();
							} else {
								isLoadingComplete = true;
								onLoadComplete();
							}
						}
						else
						{
							textureCount++;
						}
					}
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		// On the first resume loadingScene is still null, so only the superclass runs. Later
		// resumes queue a chain of handlers on loadingScene: unload and reload the loading image,
		// show the load screen, unload each game texture in turn, then call loadTextures(true) to
		// load them all again.
		if (loadingScene != null)
		{
			textureCount = 0;
			loadingScene.registerUpdateHandler(new IUpdateHandler() {
				@Override
				public void reset() {}

				public void onUpdate(float pSecondsElapsed) {
					// Unloading is requested again every frame until the texture reports being off
					// the hardware, because the change only takes effect on a later update.
					gameEngine.getTextureManager().unloadTexture(loadingTexture);

					if (!loadingTexture.isLoadedToHardware())
					{
						loadingScene.unregisterUpdateHandler(this);
						loadingScene.registerUpdateHandler(new IUpdateHandler() {
							@Override
							public void reset() {}

							public void onUpdate(float pSecondsElapsed) {
								gameEngine.getTextureManager().loadTexture(loadingTexture);
								if (loadingTexture.isLoadedToHardware())
								{
									loadingScene.unregisterUpdateHandler(this);
									loadingScene.setChildScene(loadScreen,false, true, true);
									loadScreen.registerUpdateHandler(new IUpdateHandler(){
										@Override
										public void onUpdate(float pSecondsElapsed) {
											if (textureCount < gameTextures.length) 
											{
												gameEngine.getTextureManager().unloadTexture(gameTextures[textureCount]);
												if (!gameTextures[textureCount].isLoadedToHardware()) 
												{
													if (textureCount == gameTextures.length - 1)
													{
														loadScreen.unregisterUpdateHandler(this);
														loadTextures(true);
													}
													else
													{
														textureCount++;
													}
												}
											}
											
										}

										@Override
										public void reset() {}
									});
								}
							}
						});
					}
				}
			});
		}
		// The handlers above are only registered here and run on later engine updates.
		super.onResume();
	}

}
