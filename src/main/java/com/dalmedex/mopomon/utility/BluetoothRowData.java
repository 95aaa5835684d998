/*
 * Holds one Bluetooth list row: an address fixed at construction, a title and detail that setters
 * can replace, and a bitmap shown in the row.
 */
package com.dalmedex.mopomon.utility;

import android.graphics.Bitmap;

public class BluetoothRowData {
	private String address, title, detail;
	private Bitmap image;
	
	public BluetoothRowData(String address, String title, String detail, Bitmap image) {
		this.address	= address;
		this.title 		= title;
		this.detail 	= detail;
		this.image		= image;
	}
	
	public String getAddress() {
		return address;
	}
	
	public void setTitle( String title ) {
		this.title = title;
	}
	
	public void setDetail( String detail ) {
		this.detail = detail;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getDetail() {
		return detail;
	}
	
	/**
	 * Joins address, title and detail with single spaces; a null field appears as "null".
	 */
	@Override
	public String toString() {
		return address + " " + title + " " + detail;
	}
	
	public Bitmap getImage() {
		return image;
	}
}
