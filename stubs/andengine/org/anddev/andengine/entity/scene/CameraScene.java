// Stand-in for AndEngine (GLES1): a scene laid over another in camera coordinates, which are scene coordinates here.
package org.anddev.andengine.entity.scene;

import org.anddev.andengine.engine.camera.Camera;

public class CameraScene extends Scene {
	private final Camera camera;

	public CameraScene(final Camera pCamera) {
		camera = pCamera;
	}
}
