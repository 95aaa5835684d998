// Stand-in for AndEngine (GLES1): the options an engine is made with; only the sound and music needs matter here.
package org.anddev.andengine.engine.options;

import org.anddev.andengine.engine.camera.Camera;
import org.anddev.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;

public class EngineOptions {
	public enum ScreenOrientation {
		LANDSCAPE
	}

	private final boolean fullscreen;
	private final ScreenOrientation screenOrientation;
	private final RatioResolutionPolicy resolutionPolicy;
	private final Camera camera;
	private boolean needsSound;
	private boolean needsMusic;

	public EngineOptions(final boolean pFullscreen, final ScreenOrientation pScreenOrientation, final RatioResolutionPolicy pResolutionPolicy, final Camera pCamera) {
		fullscreen = pFullscreen;
		screenOrientation = pScreenOrientation;
		resolutionPolicy = pResolutionPolicy;
		camera = pCamera;
	}

	public boolean needsSound() {
		return needsSound;
	}

	public void setNeedsSound(final boolean pNeedsSound) {
		needsSound = pNeedsSound;
	}

	public boolean needsMusic() {
		return needsMusic;
	}

	public void setNeedsMusic(final boolean pNeedsMusic) {
		needsMusic = pNeedsMusic;
	}
}
