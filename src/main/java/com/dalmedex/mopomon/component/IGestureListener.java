package com.dalmedex.mopomon.component;

/**
 * Listen to any events on the gesture points
 * 
 */
public interface IGestureListener {
	/**
	 * turn is the index the touched GesturePoint was built with.
	 */
	public abstract void onGesturePointTouch(final int turn);
	public abstract void onGesturePointRelease();
}
