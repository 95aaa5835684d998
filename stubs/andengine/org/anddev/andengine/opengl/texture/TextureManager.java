// Stand-in for AndEngine (GLES1): loads textures on the engine's next tick and unloads them at once.
package org.anddev.andengine.opengl.texture;

import java.util.HashSet;
import java.util.Set;

public class TextureManager {
	private final Set<Texture> texturesToLoad = new HashSet<Texture>();

	public void loadTexture(final Texture pTexture) {
		if (!pTexture.loadedToHardware)
			texturesToLoad.add(pTexture);
	}

	public void loadTextures(final Texture... pTextures) {
		for (Texture texture : pTextures)
			loadTexture(texture);
	}

	public void unloadTexture(final Texture pTexture) {
		texturesToLoad.remove(pTexture);
		pTexture.loadedToHardware = false;
	}

	/** Called by the engine at the start of each tick. */
	public void updateTextures() {
		for (Texture texture : texturesToLoad)
			texture.loadedToHardware = true;
		texturesToLoad.clear();
	}
}
