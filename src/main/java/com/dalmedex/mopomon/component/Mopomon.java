/*
 * Builds a monster from its database row by id, filling the inherited Monster fields, then
 * attaches its skills and computes derived stats. The constructor opens a DatabaseHelper, reads
 * one row, then reads the skill rows for the loaded id. It registers itself as listener on each
 * Skill and calls updateSubStats last. updateLevel writes progress back through its own
 * connection.
 */
package com.dalmedex.mopomon.component;

import android.content.Context;
import android.database.Cursor;

import com.dalmedex.mopomon.model.DatabaseHelper;

public class Mopomon extends Monster {

	/**
	 * Throws when no row matches the id, after closing the cursor and the connection.
	 */
	public Mopomon(Context context, int id) throws Exception {

		this.context = context;

		DatabaseHelper db=new DatabaseHelper(context);
		db.openDataBase();

		Cursor items=db.getMopomon(id);
		// Only the first row is read; any further rows are ignored.
		if (items.moveToNext()) {
			this.id=items.getInt(items.getColumnIndex("id"));
			name=items.getString(items.getColumnIndex("mopomon_name"));
			level=items.getInt(items.getColumnIndex("level"));
			evolutionLevel=items.getInt(items.getColumnIndex("evolution_level"));

			strength=items.getInt(items.getColumnIndex("str"));
			speed=items.getInt(items.getColumnIndex("spd"));
			stamina=items.getInt(items.getColumnIndex("sta"));
			dexterity=items.getInt(items.getColumnIndex("dex"));
			intelligence=items.getInt(items.getColumnIndex("int"));
			vitality=items.getInt(items.getColumnIndex("vit"));

			// Each bonus is the level times the stored multiplier, so it relies on level being
			// read above. For example, level 5 and multiplier_str 3 give strengthBonus 15.
			strengthBonus=level*items.getInt(items.getColumnIndex("multiplier_str"));
			speedBonus=level*items.getInt(items.getColumnIndex("multiplier_spd"));
			staminaBonus=level*items.getInt(items.getColumnIndex("multiplier_sta"));
			dexterityBonus=level*items.getInt(items.getColumnIndex("multiplier_dex"));
			intelligenceBonus=level*items.getInt(items.getColumnIndex("multiplier_int"));
			vitalityBonus=level*items.getInt(items.getColumnIndex("multiplier_vit"));

			multiplierHP=items.getInt(items.getColumnIndex("multiplier_hp"));
			multiplierMP=items.getInt(items.getColumnIndex("multiplier_mp"));

			spritePath=items.getString(items.getColumnIndex("sprite"));
			iconPath=items.getString(items.getColumnIndex("icon"));
			baseED=items.getInt(items.getColumnIndex("base_ed"));
			baseMP=items.getInt(items.getColumnIndex("base_mp"));
			baseHP=items.getInt(items.getColumnIndex("base_hp"));

			// Each stance column fills the array slot at that stance's index, for frame counts
			// here and sound paths below.
			frameCount[STANCE_IDLE]=items.getInt(items.getColumnIndex("frame_idle"));
			frameCount[STANCE_CASTING]=items.getInt(items.getColumnIndex("frame_casting"));
			frameCount[STANCE_RUN]=items.getInt(items.getColumnIndex("frame_run"));
			frameCount[STANCE_LIGHT_HIT]=items.getInt(items.getColumnIndex("frame_lightatk"));
			frameCount[STANCE_HEAVY_HIT]=items.getInt(items.getColumnIndex("frame_heavyatk"));
			frameCount[STANCE_LOSE]=items.getInt(items.getColumnIndex("frame_lose"));
			frameCount[STANCE_TIRED]=items.getInt(items.getColumnIndex("frame_tired"));
			frameCount[STANCE_LEVEL_UP]=items.getInt(items.getColumnIndex("frame_levelup"));

			soundPath[STANCE_IDLE]=items.getString(items.getColumnIndex("sound_idle"));
			soundPath[STANCE_CASTING]=items.getString(items.getColumnIndex("sound_casting"));
			soundPath[STANCE_RUN]=items.getString(items.getColumnIndex("sound_run"));
			soundPath[STANCE_LIGHT_HIT]=items.getString(items.getColumnIndex("sound_lightatk"));
			soundPath[STANCE_HEAVY_HIT]=items.getString(items.getColumnIndex("sound_heavyatk"));
			soundPath[STANCE_LOSE]=items.getString(items.getColumnIndex("sound_lose"));
			soundPath[STANCE_TIRED]=items.getString(items.getColumnIndex("sound_tired"));
			soundPath[STANCE_LEVEL_UP]=items.getString(items.getColumnIndex("sound_levelup"));
		} else {
			items.close();
			db.close();
			throw new Exception("Invalid Mopomon Id 2");
		}
		items.close();

		// Queries by the id read from the row, not by the constructor argument.
		items=db.getMopomonSkill(this.id);
		while (items.moveToNext()) {
			Skill tmp=new Skill(context,items.getInt(items.getColumnIndex("id")),0);
			tmp.setSkillListener(this);
			// Skills are keyed by their code, so a later skill with the same code replaces an
			// earlier one.
			this.skillMap.put(tmp.getCode(), tmp);
		}
		items.close();
		db.close();

		// Runs only after the row and skills are loaded, so it sees the final base values and
		// bonuses.
		updateSubStats();

	}

	/**
	 * Writes the given values for the given id only; this object's own fields are left unchanged.
	 */
	public void updateLevel(int id, int level, int evoLevel, int exp, int evoExp, int ap, int sp) {
		DatabaseHelper db=new DatabaseHelper(this.context);
		db.openDataBase();

		db.updateMopomonLevel(id, level, evoLevel, exp, evoExp, ap, sp);
		db.close();
	}
	
}
