// Stand-in for AndEngine (GLES1): a typeface at a size and colour; its glyphs are never rendered here.
package org.anddev.andengine.opengl.font;

import android.graphics.Typeface;

import org.anddev.andengine.opengl.texture.Texture;

public class Font {
	private final Typeface typeface;
	private final float size;
	private final int color;

	public Font(final Texture pTexture, final Typeface pTypeface, final float pSize, final boolean pAntiAlias, final int pColor) {
		typeface = pTypeface;
		size = pSize;
		color = pColor;
	}
}
