// Stand-in for AndEngine (GLES1): a node of the scene tree keeping what is set on it; each update runs its modifiers, then itself, then its children.
package org.anddev.andengine.entity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.anddev.andengine.entity.modifier.IEntityModifier;

public class Entity implements IEntity {
	private final float initialX, initialY;
	private float x, y;
	private float scaleX = 1, scaleY = 1;
	private float scaleCenterX, scaleCenterY;
	private float red = 1, green = 1, blue = 1, alpha = 1;
	private boolean visible = true;
	private boolean ignoreUpdate;
	private Entity parent;
	private final List<Entity> children = new CopyOnWriteArrayList<Entity>();
	private final List<IEntityModifier> entityModifiers = new CopyOnWriteArrayList<IEntityModifier>();

	public Entity() {
		this(0, 0);
	}

	public Entity(final float pX, final float pY) {
		initialX = x = pX;
		initialY = y = pY;
	}

	public void attachChild(final Entity pEntity) {
		pEntity.parent = this;
		children.add(pEntity);
	}

	public void onUpdate(final float pSecondsElapsed) {
		if (ignoreUpdate)
			return;
		for (IEntityModifier entityModifier : entityModifiers) {
			entityModifier.onUpdate(pSecondsElapsed, this);
			if (entityModifier.isFinished())
				entityModifiers.remove(entityModifier);
		}
		onManagedUpdate(pSecondsElapsed);
		for (Entity child : children)
			child.onUpdate(pSecondsElapsed);
	}

	protected void onManagedUpdate(final float pSecondsElapsed) {
	}

	/** Back to the position it was made at, unscaled, white, opaque and visible, without modifiers. */
	public void reset() {
		// ignoreUpdate and the children are left as they are, unlike AndEngine, whose reset also
		// clears ignoreUpdate and resets each child.
		x = initialX;
		y = initialY;
		scaleX = scaleY = 1;
		red = green = blue = alpha = 1;
		visible = true;
		entityModifiers.clear();
	}

	public void registerEntityModifier(final IEntityModifier pEntityModifier) {
		entityModifiers.add(pEntityModifier);
	}

	public void clearEntityModifiers() {
		entityModifiers.clear();
	}

	/** A scene point in this entity's own (unscaled) coordinates. */
	public float[] convertSceneToLocalCoordinates(final float pX, final float pY) {
		final float[] point = (parent == null) ? new float[] { pX, pY } : parent.convertSceneToLocalCoordinates(pX, pY);
		point[0] = (point[0] - x - scaleCenterX) / scaleX + scaleCenterX;
		point[1] = (point[1] - y - scaleCenterY) / scaleY + scaleCenterY;
		return point;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void setPosition(final float pX, final float pY) {
		x = pX;
		y = pY;
	}

	public float getScaleX() {
		return scaleX;
	}

	public void setScale(final float pScale) {
		setScale(pScale, pScale);
	}

	public void setScale(final float pScaleX, final float pScaleY) {
		scaleX = pScaleX;
		scaleY = pScaleY;
	}

	public void setScaleCenterX(final float pScaleCenterX) {
		scaleCenterX = pScaleCenterX;
	}

	public void setScaleCenter(final float pScaleCenterX, final float pScaleCenterY) {
		scaleCenterX = pScaleCenterX;
		scaleCenterY = pScaleCenterY;
	}

	public void setAlpha(final float pAlpha) {
		alpha = pAlpha;
	}

	public void setColor(final float pRed, final float pGreen, final float pBlue) {
		red = pRed;
		green = pGreen;
		blue = pBlue;
	}

	public void setColor(final float pRed, final float pGreen, final float pBlue, final float pAlpha) {
		setColor(pRed, pGreen, pBlue);
		alpha = pAlpha;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(final boolean pVisible) {
		visible = pVisible;
	}

	public void setIgnoreUpdate(final boolean pIgnoreUpdate) {
		ignoreUpdate = pIgnoreUpdate;
	}
}
