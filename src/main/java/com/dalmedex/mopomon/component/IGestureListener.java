package com.dalmedex.mopomon.component;

/**
 * Listen to any events on the gesture points
 * 
 */
public interface IGestureListener {
	/**
	 * Receives the index the touched GesturePoint was built with.
	 */
	public abstract void onGesturePointTouch(final int index);
	public abstract void onGesturePointRelease();
}
