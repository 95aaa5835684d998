// Stand-in for AndEngine (GLES1): one accelerometer reading.
package org.anddev.andengine.sensor.accelerometer;

public class AccelerometerData {
	private final float x, y, z;

	public AccelerometerData(final float pX, final float pY, final float pZ) {
		x = pX;
		y = pY;
		z = pZ;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}
}
