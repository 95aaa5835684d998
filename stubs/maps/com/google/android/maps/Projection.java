// Stands in for the Google Maps v1 add-on (com.google.android.maps), which can't be had here.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Turns pixels of a MapView into points on the earth and back: plain Web Mercator, 256 << zoom
 * pixels round the world, the map's centre in the middle of the view.
 */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public GeoPoint fromPixels(int x, int y) {
		double world = 256L << mapView.zoom;
		Point centre = toWorld(mapView.center, world);
		double worldX = centre.x + x - mapView.getWidth() / 2;
		double worldY = centre.y + y - mapView.getHeight() / 2;
		double longitude = worldX / world * 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / world))));
		return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}

	/**
	 * The pixel of the view the point lies on.
	 */
	Point toPixels(GeoPoint point) {
		double world = 256L << mapView.zoom;
		Point centre = toWorld(mapView.center, world);
		Point at = toWorld(point, world);
		at.offset(mapView.getWidth() / 2 - centre.x, mapView.getHeight() / 2 - centre.y);
		return at;
	}

	private static Point toWorld(GeoPoint point, double world) {
		double sin = Math.sin(Math.toRadians(point.getLatitudeE6() / 1E6));
		double x = (point.getLongitudeE6() / 1E6 + 180) / 360 * world;
		double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}
}
