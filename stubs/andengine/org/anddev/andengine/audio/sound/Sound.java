// Stand-in for AndEngine (GLES1): a sound effect keeping its volume; no audio is output.
package org.anddev.andengine.audio.sound;

public class Sound {
	private float volume = 1;

	Sound() {
	}

	public void play() {
	}

	public float getVolume() {
		return volume;
	}

	public void setVolume(final float pVolume) {
		volume = pVolume;
	}
}
