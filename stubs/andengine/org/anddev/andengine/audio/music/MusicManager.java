// Stand-in for AndEngine (GLES1): the engine's music manager, which music is made for; nothing is played here.
package org.anddev.andengine.audio.music;

public class MusicManager {
}
