// Stands in for the Google Maps v1 add-on (com.google.android.maps), which can't be had here.
package com.google.android.maps;

/**
 * Moves and zooms its MapView.
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setZoom(int zoomLevel) {
		mapView.zoom = zoomLevel;
		mapView.invalidate();
	}

	/**
	 * Centres the map on the point. The runnable runs on the main thread once the view shows the
	 * new centre, so the view has its size by then.
	 */
	public void animateTo(GeoPoint point, Runnable runnable) {
		mapView.center = point;
		mapView.invalidate();
		mapView.post(runnable);
	}
}
