// Stand-in for AndEngine (GLES1): a music track keeping its volume, looping and playing state; no audio is output.
package org.anddev.andengine.audio.music;

public class Music {
	private volatile float volume = 1;
	private volatile boolean looping;
	private volatile boolean playing;

	Music() {
	}

	public void play() {
		playing = true;
	}

	public void stop() {
		playing = false;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setLooping(final boolean pLooping) {
		looping = pLooping;
	}

	public float getVolume() {
		return volume;
	}

	public void setVolume(final float pVolume) {
		volume = pVolume;
	}
}
