// Stand-in for AndEngine (GLES1): a modifier that moves a value from its start to its end over its duration.
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;

public abstract class EntityModifier implements IEntityModifier {
	private final float duration;
	private final IEntityModifierListener listener;
	private float secondsElapsed;
	private boolean started;
	private boolean finished;

	protected EntityModifier(final float pDuration, final IEntityModifierListener pListener) {
		duration = pDuration;
		listener = pListener;
	}

	public void onUpdate(final float pSecondsElapsed, final IEntity pItem) {
		if (finished)
			return;
		if (!started) {
			started = true;
			if (listener != null)
				listener.onModifierStarted(this, pItem);
		}
		secondsElapsed = Math.min(secondsElapsed + pSecondsElapsed, duration);
		onSetValues(pItem, secondsElapsed / duration);
		if (secondsElapsed >= duration) {
			finished = true;
			if (listener != null)
				listener.onModifierFinished(this, pItem);
		}
	}

	public boolean isFinished() {
		return finished;
	}

	/** pPercentageDone runs from just above 0 to 1. */
	protected abstract void onSetValues(IEntity pItem, float pPercentageDone);

	protected static float between(final float pFrom, final float pTo, final float pPercentageDone) {
		return pFrom + (pTo - pFrom) * pPercentageDone;
	}
}
