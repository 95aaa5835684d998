// Stand-in for AndEngine (GLES1): a tiled sprite stepping through tiles by their durations, once, a number of extra loops, or forever.
package org.anddev.andengine.entity.sprite;

import java.util.Arrays;

import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class AnimatedSprite extends TiledSprite {
	private static final int LOOP_CONTINUOUS = -1;

	public interface IAnimationListener {
		void onAnimationEnd(AnimatedSprite pAnimatedSprite);
	}

	private boolean animationRunning;
	private long[] frameDurations;
	private int firstTileIndex;
	private int loopCount;
	private float millisElapsed;
	private IAnimationListener animationListener;

	public AnimatedSprite(final float pX, final float pY, final TiledTextureRegion pTiledTextureRegion) {
		super(pX, pY, pTiledTextureRegion.getTileWidth(), pTiledTextureRegion.getTileHeight(), pTiledTextureRegion);
	}

	public void animate(final long pFrameDuration, final boolean pLoop) {
		animate(pFrameDuration, pLoop, null);
	}

	public void animate(final long pFrameDuration, final boolean pLoop, final IAnimationListener pAnimationListener) {
		animate(pFrameDuration, pLoop ? LOOP_CONTINUOUS : 0, pAnimationListener);
	}

	/** Every tile of the region, each for pFrameDuration ms. */
	public void animate(final long pFrameDuration, final int pLoopCount, final IAnimationListener pAnimationListener) {
		final long[] frameDurations = new long[getTextureRegion().getTileCount()];
		Arrays.fill(frameDurations, pFrameDuration);
		animate(frameDurations, 0, frameDurations.length - 1, pLoopCount, pAnimationListener);
	}

	public void animate(final long[] pFrameDurations, final int pFirstTileIndex, final int pLastTileIndex, final boolean pLoop) {
		animate(pFrameDurations, pFirstTileIndex, pLastTileIndex, pLoop ? LOOP_CONTINUOUS : 0, null);
	}

	/** Plays tiles pFirstTileIndex..pLastTileIndex (one duration each) once plus pLoopCount more times, then tells the listener. */
	public synchronized void animate(final long[] pFrameDurations, final int pFirstTileIndex, final int pLastTileIndex, final int pLoopCount, final IAnimationListener pAnimationListener) {
		frameDurations = pFrameDurations;
		firstTileIndex = pFirstTileIndex;
		loopCount = pLoopCount;
		animationListener = pAnimationListener;
		millisElapsed = 0;
		animationRunning = true;
		setCurrentTileIndex(pFirstTileIndex);
	}

	@Override
	protected synchronized void onManagedUpdate(final float pSecondsElapsed) {
		if (!animationRunning)
			return;
		millisElapsed += pSecondsElapsed * 1000;
		long loopDuration = 0;
		for (long frameDuration : frameDurations)
			loopDuration += frameDuration;
		if (loopCount != LOOP_CONTINUOUS && millisElapsed >= loopDuration * (loopCount + 1)) {
			animationRunning = false;
			setCurrentTileIndex(firstTileIndex + frameDurations.length - 1);
			if (animationListener != null)
				animationListener.onAnimationEnd(this);
			return;
		}
		float millisInLoop = millisElapsed % loopDuration;
		int frame = 0;
		while (millisInLoop >= frameDurations[frame])
			millisInLoop -= frameDurations[frame++];
		setCurrentTileIndex(firstTileIndex + frame);
	}
}
