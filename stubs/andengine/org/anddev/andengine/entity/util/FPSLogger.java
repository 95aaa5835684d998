// Stand-in for AndEngine (GLES1): logs the engine's ticks per second once a second.
package org.anddev.andengine.entity.util;

import android.util.Log;

import org.anddev.andengine.engine.handler.IUpdateHandler;

public class FPSLogger implements IUpdateHandler {
	private float secondsElapsed;
	private int frames;

	public void onUpdate(final float pSecondsElapsed) {
		frames++;
		secondsElapsed += pSecondsElapsed;
		if (secondsElapsed >= 1) {
			Log.d("AndEngine", "FPS: " + frames / secondsElapsed);
			reset();
		}
	}

	public void reset() {
		frames = 0;
		secondsElapsed = 0;
	}
}
