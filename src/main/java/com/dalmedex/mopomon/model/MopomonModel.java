/*
 * Loads one mopomon's row from the local database into fields that the getters then read. query
 * opens a DatabaseHelper, reads the first row of getMopomon's cursor by column name, then closes
 * the cursor and the helper. Callers must check the result: a failed query leaves the fields from
 * the last success, or null and 0 before any.
 */
package com.dalmedex.mopomon.model;

import android.content.Context;
import android.database.Cursor;

/**
 * Looks up a mopomon kept in the local database. query loads one by id; the getters then give what
 * the last successful query loaded.
 */
public class MopomonModel {
	private Context context;
	private String name;
	private String monsterName;
	private int level;
	private String iconPath;
	
	public MopomonModel(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns whether the local database holds a mopomon of that id.
	 */
	public boolean query(int mopomonId) {
		DatabaseHelper db = new DatabaseHelper(context);
		db.openDataBase();
		
		// getMopomon gives null when its query fails.
		Cursor cursor = db.getMopomon(mopomonId);
		// moveToFirst is false on an empty cursor, so an unknown id gives false without touching
		// the fields.
		boolean found = cursor != null && cursor.moveToFirst();
		if (found) {
			name = cursor.getString(cursor.getColumnIndex("mopomon_name"));
			monsterName = cursor.getString(cursor.getColumnIndex("monster_name"));
			level = cursor.getInt(cursor.getColumnIndex("level"));
			iconPath = cursor.getString(cursor.getColumnIndex("icon"));
		}
		if (cursor != null) {
			cursor.close();
		}
		db.close();
		return found;
	}
	
	public String getName() {
		return name;
	}
	
	public String getMonsterName() {
		return monsterName;
	}
	
	public int getLevel() {
		return level;
	}
	
	/**
	 * The monster's icon file, under gfx/monster/ in the assets.
	 */
	public String getIconPath() {
		return iconPath;
	}
}
