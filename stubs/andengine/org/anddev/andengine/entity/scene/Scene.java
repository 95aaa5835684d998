// Stand-in for AndEngine (GLES1): the root of an entity tree with update handlers, touch areas, a scene touch listener and an optional child scene.
package org.anddev.andengine.entity.scene;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.entity.Entity;
import org.anddev.andengine.entity.scene.background.ParallaxBackground;
import org.anddev.andengine.input.touch.TouchEvent;

public class Scene extends Entity {
	public interface ITouchArea {
		boolean contains(float pX, float pY);

		float[] convertSceneToLocalCoordinates(float pX, float pY);

		boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY);
	}

	public interface IOnSceneTouchListener {
		boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent);
	}

	private final List<IUpdateHandler> updateHandlers = new CopyOnWriteArrayList<IUpdateHandler>();
	private final List<ITouchArea> touchAreas = new CopyOnWriteArrayList<ITouchArea>();
	private IOnSceneTouchListener onSceneTouchListener;
	private ParallaxBackground background;
	private boolean backgroundEnabled = true;
	private Scene childScene;
	private boolean childSceneModalUpdate;
	private boolean childSceneModalTouch;

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		if (childScene == null || !childSceneModalUpdate)
			super.onUpdate(pSecondsElapsed);
		final Scene child = childScene;
		if (child != null)
			child.onUpdate(pSecondsElapsed);
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		if (background != null && backgroundEnabled)
			background.onUpdate(pSecondsElapsed);
		for (IUpdateHandler updateHandler : updateHandlers)
			updateHandler.onUpdate(pSecondsElapsed);
	}

	/** A touch at scene coordinates: the child scene first, then the touch areas from the last registered, then the listener. */
	public boolean onSceneTouchEvent(final TouchEvent pSceneTouchEvent) {
		final Scene child = childScene;
		if (child != null && (child.onSceneTouchEvent(pSceneTouchEvent) || childSceneModalTouch))
			return true;
		final float x = pSceneTouchEvent.getX();
		final float y = pSceneTouchEvent.getY();
		final ITouchArea[] areas = touchAreas.toArray(new ITouchArea[0]);
		for (int i = areas.length - 1; i >= 0; i--) {
			if (areas[i].contains(x, y)) {
				final float[] local = areas[i].convertSceneToLocalCoordinates(x, y);
				if (areas[i].onAreaTouched(pSceneTouchEvent, local[0], local[1]))
					return true;
			}
		}
		return onSceneTouchListener != null && onSceneTouchListener.onSceneTouchEvent(this, pSceneTouchEvent);
	}

	public void registerUpdateHandler(final IUpdateHandler pUpdateHandler) {
		updateHandlers.add(pUpdateHandler);
	}

	public void unregisterUpdateHandler(final IUpdateHandler pUpdateHandler) {
		updateHandlers.remove(pUpdateHandler);
	}

	public void registerTouchArea(final ITouchArea pTouchArea) {
		touchAreas.add(pTouchArea);
	}

	public void unregisterTouchArea(final ITouchArea pTouchArea) {
		touchAreas.remove(pTouchArea);
	}

	/** Accepted; every touch goes to the area under it, so there is no binding to keep. */
	public void setTouchAreaBindingEnabled(final boolean pTouchAreaBindingEnabled) {
	}

	public void setOnSceneTouchListener(final IOnSceneTouchListener pOnSceneTouchListener) {
		onSceneTouchListener = pOnSceneTouchListener;
	}

	public void setBackground(final ParallaxBackground pBackground) {
		background = pBackground;
	}

	public void setBackgroundEnabled(final boolean pBackgroundEnabled) {
		backgroundEnabled = pBackgroundEnabled;
	}

	public Scene getChildScene() {
		return childScene;
	}

	public void setChildScene(final Scene pChildScene) {
		setChildScene(pChildScene, false, false, false);
	}

	/** A modal child scene keeps updates (and touches) from this scene while it is shown; drawing modality means nothing here. */
	public void setChildScene(final Scene pChildScene, final boolean pModalDraw, final boolean pModalUpdate, final boolean pModalTouch) {
		childSceneModalUpdate = pModalUpdate;
		childSceneModalTouch = pModalTouch;
		childScene = pChildScene;
	}

	/**
	 * Only drops this scene's own child, unlike AndEngine, whose back also takes this scene off
	 * the scene it is shown in.
	 */
	public void back() {
		childScene = null;
	}
}
