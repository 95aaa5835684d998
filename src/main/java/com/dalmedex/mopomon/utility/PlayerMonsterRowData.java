/*
 * Row values for a player-monster list: an int id, three text lines and a bitmap, all set in the
 * constructor with no setters.
 */
package com.dalmedex.mopomon.utility;

import android.graphics.Bitmap;

public class PlayerMonsterRowData {
	private int id;
	private String title, detail, subDetail;
	private Bitmap image;

	public PlayerMonsterRowData(int id, String title, String detail, String subDetail, Bitmap image) {
		this.id = id;
		this.title = title;
		this.detail = detail;
		this.subDetail = subDetail;
		this.image = image;
	}

	/**
	 * Joins id and the three texts with spaces, e.g. id 7 with "A", "B", "C" gives "7 A B C".
	 */
	@Override
	public String toString() {
		return id + " " + title + " " + detail + " " + subDetail;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDetail() {
		return detail;
	}
	
	public String getSubDetail(){
		return subDetail;
	}

	public Bitmap getImage() {
		return image;
	}
}
