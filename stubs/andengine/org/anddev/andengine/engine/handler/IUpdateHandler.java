// Stand-in for AndEngine (GLES1): something the engine or a scene updates every tick.
package org.anddev.andengine.engine.handler;

public interface IUpdateHandler {
	void onUpdate(float pSecondsElapsed);

	void reset();
}
