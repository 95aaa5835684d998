// Stand-in for AndEngine (GLES1): the camera; scene coordinates are camera coordinates here, since nothing is drawn.
package org.anddev.andengine.engine.camera;

public class Camera {
	private final float x, y, width, height;

	public Camera(final float pX, final float pY, final float pWidth, final float pHeight) {
		x = pX;
		y = pY;
		width = pWidth;
		height = pHeight;
	}
}
