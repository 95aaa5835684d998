// Stand-in for AndEngine (GLES1): the engine's sound manager, which sounds are made for; nothing is mixed here.
package org.anddev.andengine.audio.sound;

public class SoundManager {
}
