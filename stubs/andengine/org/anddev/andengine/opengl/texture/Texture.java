// Stand-in for AndEngine (GLES1): a texture, which the TextureManager marks as loaded to hardware.
package org.anddev.andengine.opengl.texture;

public abstract class Texture {
	boolean loadedToHardware;

	public boolean isLoadedToHardware() {
		return loadedToHardware;
	}
}
