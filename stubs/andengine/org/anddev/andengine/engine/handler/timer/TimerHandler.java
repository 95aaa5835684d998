// Stand-in for AndEngine (GLES1): calls its callback once its seconds have passed, again each interval when it repeats.
package org.anddev.andengine.engine.handler.timer;

import org.anddev.andengine.engine.handler.IUpdateHandler;

public class TimerHandler implements IUpdateHandler {
	private final float timerSeconds;
	private final boolean autoReset;
	private final ITimerCallback timerCallback;
	private float secondsElapsed;
	private boolean timerCallbackTriggered;

	public TimerHandler(final float pTimerSeconds, final boolean pAutoReset, final ITimerCallback pTimerCallback) {
		timerSeconds = pTimerSeconds;
		autoReset = pAutoReset;
		timerCallback = pTimerCallback;
	}

	public void onUpdate(final float pSecondsElapsed) {
		if (timerCallbackTriggered)
			return;
		secondsElapsed += pSecondsElapsed;
		if (secondsElapsed >= timerSeconds) {
			if (autoReset)
				secondsElapsed -= timerSeconds;
			else
				timerCallbackTriggered = true;
			timerCallback.onTimePassed(this);
		}
	}

	public void reset() {
		secondsElapsed = 0;
		timerCallbackTriggered = false;
	}
}
