package com.dalmedex.mopomon.component;

import com.google.android.maps.GeoPoint;

/**
 * Each dungeon adventure will contain information of the dungeon
 * for example, dungeon coordinates and the dungeon name.
 */
public class Dungeon {
	private double latitude = 0;
	private double longitude = 0;
	private int radius = 0;
	private String name = "";
	private String serverId = "";
	
	/**
	 * Initialize and Create Dungeon Object
	 * 
	 * @param latitude
	 * @param longitude
	 * @param radius
	 * @param name
	 * @param serverId
	 */
	public Dungeon(double latitude, double longitude, int radius, String name, 
			String serverId) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.name = name;
		this.serverId = serverId;
	}

	/**
	 * Get dungeon latitude
	 */
	public double getLatitude() {
		return this.latitude;
	}

	/**
	 * Get dungeon longitude
	 */
	public double getLongitude() {
		return this.longitude;
	}

	/**
	 * Get dungeon radius antara user dan dungeon
	 */
	public int getRadius() {
		return this.radius;
	}

	/**
	 * Get dungeon name
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Get server id
	 */
	public String getServerId() {
		return this.serverId;
	}
	
	/**
	 * Get geo point from latitude and longitude
	 */
	public GeoPoint getGeoPoint() {
		// GeoPoint stores microdegrees as ints, so each coordinate is scaled by a million and
		// truncated toward zero. For example, a latitude of 1.5 becomes 1500000. Any digits past
		// the sixth decimal place are dropped.
		return new GeoPoint((int)(this.latitude*1e6),(int)(this.longitude*1e6));
	}
}
