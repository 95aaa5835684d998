// Stand-in for AndEngine (GLES1): a region of a texture, as big as the image it was made from.
package org.anddev.andengine.opengl.texture.region;

public class TextureRegion {
	private final int width, height;

	public TextureRegion(final int pWidth, final int pHeight) {
		width = pWidth;
		height = pHeight;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public TextureRegion deepCopy() {
		return new TextureRegion(width, height);
	}
}
