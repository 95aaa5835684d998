/*
 * An AndEngine game activity that draws the animated main menu. The engine calls onLoadEngine,
 * onLoadResources and onLoadScene in that order. The first fixes an 800x480 landscape camera. The
 * second packs images into texture atlases and loads a font. The third starts looping menu music
 * and builds a scene with a scrolling cloud background, tappable destination sprites, labels and
 * link buttons. Each tappable sprite acts only on touch-up and starts another activity, some
 * stopping the music first. Back opens a confirm dialog whose Yes resets the shared application
 * state and finishes the activity.
 */
package com.dalmedex.mopomon.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmedex.mopomon.utility.MopomonApplication;

import java.io.IOException;

import org.anddev.andengine.audio.music.Music;
import org.anddev.andengine.audio.music.MusicFactory;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.engine.options.EngineOptions.ScreenOrientation;
import org.anddev.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.scene.background.AutoParallaxBackground;
import org.anddev.andengine.entity.scene.background.ParallaxBackground.ParallaxEntity;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.entity.util.FPSLogger;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.font.FontFactory;
import org.anddev.andengine.opengl.texture.TextureOptions;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.ui.activity.BaseGameActivity;

public class MainMenuActivity extends BaseGameActivity {
	/**
	 * World size in camera units. RatioResolutionPolicy keeps this 5:3 ratio on any screen.
	 */
	private static final int CAMERA_WIDTH = 800;
	private static final int CAMERA_HEIGHT = 480;
	
	/**
	 * Created in onLoadEngine and handed to the engine options; the scene is seen through it.
	 */
	private Camera mCamera;
	
	private BitmapTextureAtlas bitmapTextureAtlas;
	/**
	 * The 1024x1024 atlas holds the menu icons, the realm label and the three link buttons.
	 */
	private BitmapTextureAtlas bitmapTextureAtlasIcon;
	/**
	 * The 2048x2048 atlas holds all background layers; the plain 256x128 atlas gets no regions.
	 */
	private BitmapTextureAtlas autoParallaxBackgroundTexture;	
	
	/**
	 * Regions are views into bitmapTextureAtlasIcon and only draw once that atlas is loaded.
	 */
	private TextureRegion castleTextureRegion;
	private TextureRegion lairTextureRegion;
	private TextureRegion dungeonTextureRegion;
	private TextureRegion realmLabel;
	private TextureRegion facebookButton;
	private TextureRegion twitterButton;
	private TextureRegion guideButton;
	
	/**
	 * Background layer regions, all cut from autoParallaxBackgroundTexture.
	 */
	private TextureRegion parallaxLayerBack;
	private TextureRegion parallaxLayerMid;
	private TextureRegion parallaxLayerFront;
	private TextureRegion parallaxLayerFront1;
	private TextureRegion parallaxLayerFront2;
	private TextureRegion parallaxLayerFront3;
	
	/**
	 * Glyphs are rendered into fontTexture, so the font needs both its texture and the FontManager
	 * loaded.
	 */
	private Font font;
	private BitmapTextureAtlas fontTexture;
	
	/**
	 * Created and started in onLoadScene; the arena, dungeon and guide taps stop it before
	 * leaving.
	 */
	protected Music backgroundMusic;
	
	/**
	 * Menu item id for the method-trace toggle; DIALOG_CLOSE is the id passed between showDialog
	 * and onCreateDialog.
	 */
	private static final int MENU_TRACE = Menu.FIRST;
	private static final int DIALOG_CLOSE = 1;

	@Override
	public boolean onCreateOptionsMenu(final Menu pMenu) {
		// This title is only a starting value; onPrepareOptionsMenu rewrites it every time the
		// menu opens.
		pMenu.add(Menu.NONE, MENU_TRACE, Menu.NONE, "Start Method Tracing");
		return super.onCreateOptionsMenu(pMenu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu pMenu) {
		// The title shows the action a tap will take, based on whether tracing is running now.
		pMenu.findItem(MENU_TRACE).setTitle(gameEngine.isMethodTracing() ? "Stop Method Tracing" : "Start Method Tracing");
		return super.onPrepareOptionsMenu(pMenu);
	}

	@Override
	public boolean onMenuItemSelected(final int pFeatureId, final MenuItem pItem) {
		switch(pItem.getItemId()) {
			case MENU_TRACE:
				if(gameEngine.isMethodTracing()) {
					gameEngine.stopMethodTracing();
				} else {
					// The millisecond timestamp gives each trace session its own file name.
					gameEngine.startMethodTracing("AndEngine_" + System.currentTimeMillis() + ".trace");
				}
				return true;
		default:
			// Items other than the trace toggle go to the base activity.
			return super.onMenuItemSelected(pFeatureId, pItem);
		}
	}

	@Override
	public Engine onLoadEngine() {
		this.mCamera = new Camera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
		// The first argument asks for fullscreen; RatioResolutionPolicy letterboxes the 800x480
		// view to keep its ratio.
		final EngineOptions engineOptions = new EngineOptions(true, ScreenOrientation.LANDSCAPE, new RatioResolutionPolicy(CAMERA_WIDTH, CAMERA_HEIGHT), this.mCamera);
		
		// Music must be enabled here, because onLoadScene takes the engine's music manager to
		// create the menu track.
		engineOptions.setNeedsMusic(true);
		engineOptions.setNeedsSound(true);
		
		return new Engine(engineOptions);
	}

	@Override
	public void onLoadResources() {
		// Every file name below resolves under the assets gfx/ folder.
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");
		bitmapTextureAtlas = new BitmapTextureAtlas(256, 128, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		// Icons sit stacked at y 0, 200, 400 and 600, and the buttons share y 800 at x 0, 100 and
		// 200. An image taller than 200 or a button wider than 100 would overlap its neighbour in
		// the atlas.
		bitmapTextureAtlasIcon = new BitmapTextureAtlas(1024, 1024, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		castleTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(bitmapTextureAtlasIcon, this, "mainmenu_castle.png", 0, 0);
		lairTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(bitmapTextureAtlasIcon, this, "mainmenu_lair.png", 0, 200);
		dungeonTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(bitmapTextureAtlasIcon, this, "mainmenu_dungeon.png", 0, 400);
		realmLabel = BitmapTextureAtlasTextureRegionFactory.createFromAsset(bitmapTextureAtlasIcon, this, "realm.png", 0, 600);
		
		// Regions reach down to y 1870 for cloud_23, which is why this atlas is 2048 high.
		autoParallaxBackgroundTexture = new BitmapTextureAtlas(2048, 2048, TextureOptions.DEFAULT);		
		
		parallaxLayerFront = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.autoParallaxBackgroundTexture, this, "cloud_20.png", 0, 0);
		parallaxLayerFront1 = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.autoParallaxBackgroundTexture, this, "cloud_21.png", 0, 60);
		parallaxLayerFront2 = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.autoParallaxBackgroundTexture, this, "cloud_22.png", 0, 120);
		parallaxLayerFront3 = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.autoParallaxBackgroundTexture, this, "cloud_23.png", 0, 1870);
		
		parallaxLayerBack = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.autoParallaxBackgroundTexture, this, "mainmenu_back.png", 0, 200);
		parallaxLayerMid = BitmapTextureAtlasTextureRegionFactory.createFromAsset(this.autoParallaxBackgroundTexture, this, "cloud_19.png", 0, 1800);

		facebookButton = BitmapTextureAtlasTextureRegionFactory.createFromAsset(bitmapTextureAtlasIcon, this, "fb_btn.png", 0, 800);
		twitterButton = BitmapTextureAtlasTextureRegionFactory.createFromAsset(bitmapTextureAtlasIcon, this, "twitter_btn.png", 100, 800);
		guideButton = BitmapTextureAtlasTextureRegionFactory.createFromAsset(bitmapTextureAtlasIcon, this, "guide_btn.png", 200, 800);		
		
		// 1. Set the asset base path for the font to load from (assets/font/).
		FontFactory.setAssetBasePath("font/");
		
		// Font atlas with bilinear filtering; the 20-pixel white glyphs of the font below must fit
		// in 256x256.
		this.fontTexture = new BitmapTextureAtlas(256, 256, TextureOptions.BILINEAR);
		
		// 2. Load the font from this asset into memory: the characters will appear
		// white and have a size of 20
		this.font = FontFactory.createFromAsset(this.fontTexture, this, "tt1154m0.ttf", 20, true, 0xFFFFFFFF);

        // All four atlases go to the GPU in one call; a region only draws if its atlas is loaded
        // here.
        gameEngine.getTextureManager().loadTextures(this.bitmapTextureAtlas, this.autoParallaxBackgroundTexture, bitmapTextureAtlasIcon, this.fontTexture);
        
        // 3. Load the font (e.g. its Texture) into the FontManager
		this.getFontManager().loadFont(this.font);
	}

	@Override
	public Scene onLoadScene() {
		// FPSLogger writes the frame rate to the log at intervals while the engine runs.
		this.gameEngine.registerUpdateHandler(new FPSLogger());

		// The music file below resolves under the assets mfx/ folder.
		MusicFactory.setAssetBasePath("mfx/");
		try {
			this.backgroundMusic = MusicFactory.createMusicFromAsset(this.gameEngine.getMusicManager(), this, "bgm_menu.ogg");
			this.backgroundMusic.setLooping(true);
			// Halves the current volume, for example from 1.0 to 0.5.
			this.backgroundMusic.setVolume(this.backgroundMusic.getVolume()*0.50f);
			this.backgroundMusic.play();
		} catch (final IOException e) {
			Log.e("MopomonBattle", "Error loading music: " + e.getMessage());
			// A music load failure finishes the activity, but this method still goes on to build
			// and return the scene.
			finish();
		}
					
		final Scene scene = new Scene();
		
		// labels
		ChangeableText arenaText = new ChangeableText(135, 180, font, "Arena", "Battle".length());
		
		// The last argument is the text's character capacity, here exactly the length of the
		// label.
		ChangeableText lairText = new ChangeableText(335, 360, font, "Lair", "Lair".length());
		
		ChangeableText dungeonText = new ChangeableText(510, 230, font, "Dungeon", "Dungeon".length());
		
		// parallax behaviour 
		AutoParallaxBackground autoParallaxBackground = new AutoParallaxBackground(0, 0, 0, 5);
		// Layer y values are fixed; the back layer is pinned to the bottom edge at y = 480 minus
		// its height. With 5 parallax units per second, a layer's speed is its factor times 5. The
		// back layer at 0 stays still, while the -8 cloud moves 40 px a second and the -2 cloud
		// 10.
		autoParallaxBackground.attachParallaxEntity(new ParallaxEntity(0.0f, new Sprite(0, CAMERA_HEIGHT - this.parallaxLayerBack.getHeight(), this.parallaxLayerBack)));
		autoParallaxBackground.attachParallaxEntity(new ParallaxEntity(-5.0f, new Sprite(0, 45, this.parallaxLayerMid)));
		autoParallaxBackground.attachParallaxEntity(new ParallaxEntity(-8.0f, new Sprite(0, 30, this.parallaxLayerFront)));
		autoParallaxBackground.attachParallaxEntity(new ParallaxEntity(-2.0f, new Sprite(0, 50, this.parallaxLayerFront1)));
		autoParallaxBackground.attachParallaxEntity(new ParallaxEntity(-4.0f, new Sprite(0, 10, this.parallaxLayerFront2)));
		autoParallaxBackground.attachParallaxEntity(new ParallaxEntity(-6.0f, new Sprite(0, 35, this.parallaxLayerFront3)));
		scene.setBackground(autoParallaxBackground);
		
		final Sprite arenaSprite = new Sprite(20, 100, castleTextureRegion) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				
				// A tap sends down, move and up events; only the up opens a screen, once.
				if(pSceneTouchEvent.getAction() != TouchEvent.ACTION_UP)
					return true;
				// Stopping the track before leaving keeps it from playing under the battle screen.
				backgroundMusic.stop();
				Intent i = new Intent(MainMenuActivity.this, com.dalmedex.mopomon.activity.BattleSetupActivity.class);
				startActivityForResult( i, 0 );
				return true;
			}
		};
		arenaSprite.setScale(1);
		scene.attachChild(arenaSprite);
		// Registering the touch area is what makes onAreaTouched get called; attaching the sprite
		// only draws it.
		scene.registerTouchArea(arenaSprite);		

		final Sprite lairSprite = new Sprite(200, 200, lairTextureRegion) {
			@Override
			public boolean onAreaTouched(final TouchEvent sceneTouchEvent,
					final float touchAreaLocalX, final float pTouchAreaLocalY) {
				// Unlike arena and dungeon, the lair tap leaves the music playing.
				if(sceneTouchEvent.getAction() != TouchEvent.ACTION_UP)
					return true;
				Intent i = new Intent(MainMenuActivity.this, com.dalmedex.mopomon.activity.LairActivity.class);
				// Ids come from the application object: monsterId goes as an int, while mopomonId
				// and playerId are turned into strings.
				i.putExtra("monsterId", ((MopomonApplication) getApplication()).getMonsterId());
		        i.putExtra("action", "edit");
		        i.putExtra("mopomonId", String.valueOf(((MopomonApplication) getApplication()).getMopomonId()));
		        i.putExtra("playerId", String.valueOf(((MopomonApplication) getApplication()).getPlayerId()));
		        
				startActivityForResult( i, 0 );
				return true;
			}
		};
		lairSprite.setScale(1);
		scene.attachChild(lairSprite);
		scene.registerTouchArea(lairSprite);

		final Sprite dungeon = new Sprite(400, 100, dungeonTextureRegion) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				if(pSceneTouchEvent.getAction() != TouchEvent.ACTION_UP)
					return true;
				
				backgroundMusic.stop();
				
				Intent i = new Intent(MainMenuActivity.this, com.dalmedex.mopomon.activity.DungeonMapActivity.class);
				startActivityForResult( i, 0 );
				
				return true;
			}
		};
		dungeon.setScale(1);
		scene.attachChild(dungeon);
		scene.registerTouchArea(dungeon);
		
		// Subtracting the label's size from the camera size places it flush in the bottom-right
		// corner.
		final Sprite realm = new Sprite(CAMERA_WIDTH-realmLabel.getWidth(),CAMERA_HEIGHT-realmLabel.getHeight(), realmLabel);
		realm.setScale(1);
		scene.attachChild(realm);
		
		// buttons
		
		final Sprite facebook = new Sprite(CAMERA_WIDTH-facebookButton.getWidth()-twitterButton.getWidth(), 50, facebookButton) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				if(pSceneTouchEvent.getAction() != TouchEvent.ACTION_UP)
					return true;
				
				// ACTION_VIEW hands the web address to whatever app handles links; the music is
				// not stopped.
				MainMenuActivity.this.startActivity(
						new Intent(Intent.ACTION_VIEW)
						.setData(Uri.parse("http://www.facebook.com/examplegame")));
				
				return true;
			}
		};
		// Its x of camera width minus both button widths puts it just left of the twitter button,
		// on the same y of 50.
		facebook.setScale(1);
		scene.attachChild(facebook);
		scene.registerTouchArea(facebook);	
		
		// TWITTER
		final Sprite twitter = new Sprite(CAMERA_WIDTH-twitterButton.getWidth(), 50, twitterButton) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				if(pSceneTouchEvent.getAction() != TouchEvent.ACTION_UP)
					return true;
				
				MainMenuActivity.this.startActivity(
						new Intent(Intent.ACTION_VIEW)
						.setData(Uri.parse("http://www.twitter.com/examplegame")));
				
				return true;
			}
		};
		// Its x is flush to the right edge, so the two link buttons sit side by side in the
		// top-right area.
		twitter.setScale(1);
		scene.attachChild(twitter);
		scene.registerTouchArea(twitter);
		
		// GUIDE
		final Sprite guide = new Sprite(CAMERA_WIDTH-guideButton.getWidth(),-15, guideButton) {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent,
					final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
				if(pSceneTouchEvent.getAction() != TouchEvent.ACTION_UP)
					return true;
				
				backgroundMusic.stop();
				
				Intent i = new Intent(MainMenuActivity.this, com.dalmedex.mopomon.activity.GuideActivity.class);
				// Plain startActivity here, unlike the startActivityForResult calls with request
				// code 0 used for the destination screens.
				startActivity( i );
				
				return true;
			}
		};
		// Its y of -15 lets the guide button stick out slightly past the top edge of the camera.
		guide.setScale(1);
		scene.attachChild(guide);
		scene.registerTouchArea(guide);


		
		// Children are drawn in the order they are attached, so these labels are drawn over the
		// sprites attached before them.
		scene.attachChild(dungeonText);
		scene.attachChild(lairText);
		scene.attachChild(arenaText);

		return scene;
	}
	
	@Override
	public void onLoadComplete() {
	}
	
	@Override
	public void onBackPressed() {
		// Back shows the confirm dialog instead of the default behaviour of finishing right away.
		showDialog(DIALOG_CLOSE);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    // Called through showDialog; the activity caches the dialog built for each id and reuses
	    // it on later calls.
	    Dialog dialog;
	    AlertDialog.Builder builder;
	    
	    switch(id) {
	        case DIALOG_CLOSE:
	        	builder = new AlertDialog.Builder(this);
	        	// With cancelable off, back cannot dismiss the dialog; the user must pick Yes or
	        	// No.
	        	builder.setMessage("Do you really want to quit having fun playing Mopomon?")
	        	       .setCancelable(false)
	        	       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	        	           // Clears the player, dungeon, check-in, monster and mopomon ids to 0
	        	           // and the login token to an empty string before closing the menu.
	        	           public void onClick(DialogInterface dialog, int id) {
	        	        	   
		        	        	((MopomonApplication) getApplication()).setPlayerId(0);
		        	        	((MopomonApplication) getApplication()).setDungeonId(0);
		        	        	((MopomonApplication) getApplication()).setCheckinId(0);
		        	        	((MopomonApplication) getApplication()).setMonsterId(0);
		        	        	((MopomonApplication) getApplication()).setMopomonId(0);
		        	        	((MopomonApplication) getApplication()).setLoginToken("");
	        	        	   
	        	               MainMenuActivity.this.finish();
	        	           }
	        	       })
	        	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
	        	           // No does nothing more; the button press dismisses the dialog, and the
	        	           // menu stays open.
	        	           public void onClick(DialogInterface dialog, int id) {
	        	           }
	        	       });
	        	dialog = builder.create();
	            break;
	        default:
	            // Any id other than DIALOG_CLOSE yields no dialog.
	            dialog = null;
	    }
	    
	    return dialog;
	}
}
