// Stand-in for AndEngine (GLES1): a background of layers that scroll at their own factor of the parallax value; nothing is drawn.
package org.anddev.andengine.entity.scene.background;

import java.util.ArrayList;
import java.util.List;

import org.anddev.andengine.entity.Entity;

public class ParallaxBackground {
	public static class ParallaxEntity {
		private final float parallaxFactor;
		private final Entity entity;

		public ParallaxEntity(final float pParallaxFactor, final Entity pEntity) {
			parallaxFactor = pParallaxFactor;
			entity = pEntity;
		}
	}

	private final List<ParallaxEntity> parallaxEntities = new ArrayList<ParallaxEntity>();
	protected float parallaxValue;

	public ParallaxBackground(final float pRed, final float pGreen, final float pBlue) {
	}

	public void attachParallaxEntity(final ParallaxEntity pParallaxEntity) {
		parallaxEntities.add(pParallaxEntity);
	}

	public void onUpdate(final float pSecondsElapsed) {
	}
}
