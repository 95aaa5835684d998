// Stand-in for AndEngine (GLES1): a region cut into columns x rows tiles, keeping the tile currently shown.
package org.anddev.andengine.opengl.texture.region;

public class TiledTextureRegion extends TextureRegion {
	private final int tileColumns, tileRows;
	private int currentTileIndex;

	public TiledTextureRegion(final int pWidth, final int pHeight, final int pTileColumns, final int pTileRows) {
		super(pWidth, pHeight);
		tileColumns = pTileColumns;
		tileRows = pTileRows;
	}

	public int getTileWidth() {
		return getWidth() / tileColumns;
	}

	public int getTileHeight() {
		return getHeight() / tileRows;
	}

	public int getTileCount() {
		return tileColumns * tileRows;
	}

	public void setCurrentTileIndex(final int pTileIndex) {
		currentTileIndex = pTileIndex;
	}

	@Override
	public TiledTextureRegion deepCopy() {
		return new TiledTextureRegion(getWidth(), getHeight(), tileColumns, tileRows);
	}
}
