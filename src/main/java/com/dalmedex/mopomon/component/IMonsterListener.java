package com.dalmedex.mopomon.component;

/**
 * Listen to any events on the monster
 * 
 */
public interface IMonsterListener {
	/**
	 * Receives the monster and the code of the animation that finished.
	 */
	public abstract void onMonsterAnimationEnd(final Monster monster, final int animation);
}
