// Stand-in for AndEngine (GLES1): keeps the loaded fonts; with no glyph textures there is nothing to refresh on reload.
package org.anddev.andengine.opengl.font;

import java.util.ArrayList;
import java.util.List;

public class FontManager {
	private final List<Font> fonts = new ArrayList<Font>();

	public void loadFont(final Font pFont) {
		fonts.add(pFont);
	}

	public void loadFonts(final Font... pFonts) {
		for (Font font : pFonts)
			loadFont(font);
	}

	public void reloadFonts() {
	}
}
