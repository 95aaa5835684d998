// Stands in for the Google Maps v1 add-on (com.google.android.maps), which can't be had here.
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something a MapView shows over the map and offers taps to; nothing is drawn.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Returns true when the tap at the given point was handled.
	 */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
