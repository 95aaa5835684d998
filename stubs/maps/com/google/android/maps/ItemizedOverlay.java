// Stands in for the Google Maps v1 add-on (com.google.android.maps), which can't be had here.
package com.google.android.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of items shown with one marker. The subclass gives the items through createItem and
 * size, and calls populate whenever they change.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable marker;
	private volatile List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.marker = defaultMarker;
	}

	/**
	 * Moves the marker's bounds, keeping their size, so that its bottom centre is the item's point.
	 */
	protected static Drawable boundCenterBottom(Drawable marker) {
		Rect bounds = marker.getBounds();
		int width = bounds.width();
		int height = bounds.height();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		List<Item> list = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			list.add(createItem(i));
		}
		items = list;
	}

	/**
	 * Called for a tap on the item of that index; returns true when handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Hands the tap to the item whose point is nearest among those whose marker covers the tapped
	 * pixel; false when the tap hits no marker.
	 */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(point);
		Rect reach = marker.getBounds();
		List<Item> list = items;
		int nearest = -1;
		long nearestDistance = Long.MAX_VALUE;
		for (int i = 0; i < list.size(); i++) {
			Point at = mapView.getProjection().toPixels(list.get(i).getPoint());
			int dx = tap.x - at.x;
			int dy = tap.y - at.y;
			long distance = (long) dx * dx + (long) dy * dy;
			if (dx >= reach.left && dx <= reach.right && dy >= reach.top && dy <= reach.bottom
					&& distance < nearestDistance) {
				nearest = i;
				nearestDistance = distance;
			}
		}
		return nearest >= 0 && onTap(nearest);
	}
}
