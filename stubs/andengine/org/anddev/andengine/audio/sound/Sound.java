// Stand-in for AndEngine (GLES1): a sound effect keeping its volume and how often it was played; no audio is output.
package org.anddev.andengine.audio.sound;

public class Sound {
	private float volume = 1;
	private int playCount;

	Sound() {
	}

	public synchronized void play() {
		playCount++;
	}

	public synchronized int getPlayCount() {
		return playCount;
	}

	public float getVolume() {
		return volume;
	}

	public void setVolume(final float pVolume) {
		volume = pVolume;
	}
}
