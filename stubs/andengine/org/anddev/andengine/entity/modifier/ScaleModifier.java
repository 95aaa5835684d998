// Stand-in for AndEngine (GLES1): scales an entity over its duration.
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;

public class ScaleModifier extends EntityModifier {
	private final float fromScaleX, toScaleX, fromScaleY, toScaleY;

	public ScaleModifier(final float pDuration, final float pFromScaleX, final float pToScaleX, final float pFromScaleY, final float pToScaleY) {
		super(pDuration, null);
		fromScaleX = pFromScaleX;
		toScaleX = pToScaleX;
		fromScaleY = pFromScaleY;
		toScaleY = pToScaleY;
	}

	@Override
	protected void onSetValues(final IEntity pItem, final float pPercentageDone) {
		pItem.setScale(between(fromScaleX, toScaleX, pPercentageDone), between(fromScaleY, toScaleY, pPercentageDone));
	}
}
