package com.dalmedex.mopomon.component;

import org.anddev.andengine.entity.sprite.TiledSprite;
import org.anddev.andengine.input.touch.TouchEvent;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

/**
 * Gesture point is a touchable point used in the rhythm game actions.
 * It notifies its listener when it is touched or released.
 * 
 */
public class GesturePoint extends TiledSprite {
	private int index;
	private boolean isTouched = false;
	private IGestureListener gestureListener;
	
	/**
	 * Create a new gesture point
	 * 
	 * @param pX
	 * @param pY
	 * @param pWidth
	 * @param pHeight
	 * @param pTextureRegion
	 * @param pIndex
	 * @param gestureListener
	 */
	public GesturePoint(final float pX, final float pY, final float pWidth, final float pHeight,
			final TiledTextureRegion pTextureRegion, final int pIndex,
			final IGestureListener gestureListener)
	{
		super(pX, pY, pWidth, pHeight, pTextureRegion);
		index = pIndex;
		this.gestureListener = gestureListener;
	}
	
	@Override
	public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY )
	{
		switch(pSceneTouchEvent.getAction()) 
		{
			case TouchEvent.ACTION_DOWN:
			case TouchEvent.ACTION_MOVE:
				// Touching or dragging onto the point notifies the listener only once until
				// release. Later moves return false so the event is left unhandled.
				if(!isTouched)
				{
					isTouched = true;
					gestureListener.onGesturePointTouch(index);
				} else {
					return false;
				}
				break;
			case TouchEvent.ACTION_UP:
				// Release always notifies the listener, even if this point was never marked
				// touched.
				isTouched = false;
				gestureListener.onGesturePointRelease();
				break;
			}
		return true;
	}
	
	/**
	 * reset gesture point into untouch
	 */
	@Override
	public void reset() {
		// Clears the touch state and shows tile 0 without notifying the listener.
		isTouched = false;
		this.setCurrentTileIndex(0);
	}
}
