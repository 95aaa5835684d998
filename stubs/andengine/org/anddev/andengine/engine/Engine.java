// Stand-in for AndEngine (GLES1): the engine, ticking its update handlers and scene on the main looper 30 times a second while started.
package org.anddev.andengine.engine;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.anddev.andengine.audio.music.MusicManager;
import org.anddev.andengine.audio.sound.SoundManager;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.engine.options.EngineOptions;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.opengl.font.FontManager;
import org.anddev.andengine.opengl.texture.TextureManager;

public class Engine {
	private static final long TICK_MILLIS = 1000 / 30;

	private final TextureManager textureManager = new TextureManager();
	private final FontManager fontManager = new FontManager();
	private final SoundManager soundManager;
	private final MusicManager musicManager;
	private final List<IUpdateHandler> updateHandlers = new CopyOnWriteArrayList<IUpdateHandler>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Scene scene;
	private long lastTick;
	private boolean methodTracing;

	private final Runnable tick = new Runnable() {
		public void run() {
			handler.postDelayed(this, TICK_MILLIS);
			final long now = SystemClock.uptimeMillis();
			final float secondsElapsed = (now - lastTick) / 1000f;
			lastTick = now;
			onUpdate(secondsElapsed);
		}
	};

	public Engine(final EngineOptions pEngineOptions) {
		soundManager = pEngineOptions.needsSound() ? new SoundManager() : null;
		musicManager = pEngineOptions.needsMusic() ? new MusicManager() : null;
	}

	public void start() {
		lastTick = SystemClock.uptimeMillis();
		handler.postDelayed(tick, TICK_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}

	private void onUpdate(final float pSecondsElapsed) {
		textureManager.updateTextures();
		for (IUpdateHandler updateHandler : updateHandlers)
			updateHandler.onUpdate(pSecondsElapsed);
		final Scene current = scene;
		if (current != null)
			current.onUpdate(pSecondsElapsed);
	}

	public void registerUpdateHandler(final IUpdateHandler pUpdateHandler) {
		updateHandlers.add(pUpdateHandler);
	}

	public Scene getScene() {
		return scene;
	}

	public void setScene(final Scene pScene) {
		scene = pScene;
	}

	public TextureManager getTextureManager() {
		return textureManager;
	}

	public FontManager getFontManager() {
		return fontManager;
	}

	/**
	 * Null when the options did not ask for sound; AndEngine's getter throws an
	 * IllegalStateException instead, and its music manager getter does the same.
	 */
	public SoundManager getSoundManager() {
		return soundManager;
	}

	public MusicManager getMusicManager() {
		return musicManager;
	}

	public boolean isMethodTracing() {
		return methodTracing;
	}

	public void startMethodTracing(final String pTraceFileName) {
		Debug.startMethodTracing(pTraceFileName);
		methodTracing = true;
	}

	public void stopMethodTracing() {
		Debug.stopMethodTracing();
		methodTracing = false;
	}
}
