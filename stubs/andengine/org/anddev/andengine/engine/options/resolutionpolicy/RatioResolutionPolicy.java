// Stand-in for AndEngine (GLES1): keeps the render surface at a width:height ratio; there is no surface here.
package org.anddev.andengine.engine.options.resolutionpolicy;

public class RatioResolutionPolicy {
	private final float ratio;

	public RatioResolutionPolicy(final float pWidthRatio, final float pHeightRatio) {
		ratio = pWidthRatio / pHeightRatio;
	}
}
