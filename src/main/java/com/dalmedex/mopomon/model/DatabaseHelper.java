/*
 * Wraps an SQLite database that ships as an app asset. On first run the asset is copied byte for
 * byte into the databases folder. That file is then opened read-write and kept in myDataBase,
 * which every query and update method uses. Callers must run createDataBase, then openDataBase,
 * before any other method, and call close to release the handles. Reads return Cursors over joins
 * of the mopomon, monster, skill, skill_attribute, effect, element, session and dungeon tables,
 * and writes go through execSQL; the schema comes only from the asset, since onCreate and
 * onUpgrade do nothing.
 */
package com.dalmedex.mopomon.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SQLiteOpenHelper base is used only for getReadableDatabase during the first copy and for
 * close; all queries run on a second handle that openDataBase opens directly on the file path.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * checkDataBase, copyDataBase and openDataBase all build their path as DB_PATH + DB_NAME, so
	 * any change here moves the file that all three probe, write and open.
	 */
	private static String DB_PATH = "/data/data/com.dalmedex.mopomon.activity/databases/";
	/**
	 * The same name is used as the database name given to the helper and as the asset file name
	 * read in copyDataBase, so the bundled asset must carry exactly this name.
	 */
	private static String DB_NAME = "mopomon.sqlite";
	/**
	 * Stays null until openDataBase runs; every query and update method dereferences it, so
	 * calling them first throws a NullPointerException.
	 */
	private SQLiteDatabase myDataBase; 
	/**
	 * Kept only so copyDataBase can reach the app's assets.
	 */
	private final Context myContext;
	
	public DatabaseHelper(Context context) {
		// Version 1 with a null cursor factory; because onUpgrade is empty, raising this number
		// would run no migration at all.
		super(context, DB_NAME, null, 1);
		this.myContext = context;
	}	

	/**
	 * Copies the asset only when no readable database file exists, so rows written on the device
	 * are kept.
	 */
	public void createDataBase() throws IOException{
		// A successful read-only open counts as existing; a missing file or one SQLite cannot open
		// counts as absent and triggers the copy.
		boolean dbExist = checkDataBase();
		if(dbExist){
			// The database already exists; keep it.
		}else{
			// Opening through the helper first has it create its own database file and folder;
			// onCreate adds nothing, and copyDataBase then writes the asset over the file at
			// DB_PATH + DB_NAME.
			this.getReadableDatabase();
			try {
				copyDataBase();
			}catch (IOException e) {
	        	// Any failure while copying reaches the caller as an IOException with this fixed
	        	// message; the message of the underlying exception is not passed on.
	        	throw new IOException("Error copying database");
	    	}
		}
	}
	
	/**
	 * Works as a probe: it opens the file read-only, swallows any SQLiteException, closes the
	 * handle at once, and reports whether the open returned a database.
	 */
	public boolean checkDataBase(){
    	SQLiteDatabase checkDB = null;
    	try{
    		String myPath = DB_PATH + DB_NAME;
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    	}catch(SQLiteException e){	}
    	if(checkDB != null){
    		checkDB.close();
    	}
    	return checkDB != null ? true : false;
    }
	
	/**
	 * Streams the asset into the target path, replacing whatever file is there, so it must only
	 * run when checkDataBase reports no database.
	 */
	private void copyDataBase() throws IOException{
  	
    	InputStream myInput = myContext.getAssets().open(DB_NAME);
    	String outFileName = DB_PATH + DB_NAME;
    	OutputStream myOutput = new FileOutputStream(outFileName);
    	byte[] buffer = new byte[1024];
    	int length;
    	// read returns -1 at end of stream, which ends the loop; for example, a 2500-byte asset is
    	// written as 1024, 1024 and 452 bytes, then read returns -1.
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}
 
    	// Flushing before close makes sure the last partial chunk reaches the file before
    	// openDataBase reads it.
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
    }

    /**
     * Opens without a create flag, so the file must already exist from createDataBase; otherwise
     * the open throws an SQLiteException, which is a subclass of SQLException.
     */
    public void openDataBase() throws SQLException{
    	
    	String myPath = DB_PATH + DB_NAME;
    	myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    	
    }

	@Override
	public synchronized void close() {
    	    // The direct handle is closed but not set to null, so openDataBase must run again
    	    // before further queries.
    	    if(myDataBase != null)
    		    myDataBase.close();

    	    // Closes the helper's own handle, the one opened by getReadableDatabase during the
    	    // first copy.
    	    super.close();
	}

	/**
	 * Left empty so a freshly created file stays empty until the asset copy overwrites it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {}

	/**
	 * Left empty: a version change neither alters tables nor recopies the asset.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	
	/**
	 * Returns one row per skill the given mopomon owns, joined with the skill_attribute row for
	 * that mopomon's current skill level. A skill with no attribute row at that level is dropped
	 * by the inner join, while the LEFT JOIN keeps skills without an effect, with NULL effect
	 * columns. Effect columns carry an effect_ prefix so they do not clash with
	 * skill_attribute.mp, hp and ed; skill.name and element.name are both left unaliased, so they
	 * must be read by position.
	 */
	public Cursor getMopomonSkill(int mopomon_id){
		
		return myDataBase.rawQuery(
				
			"SELECT skill.id, mopomon_skill.skill_level, skill.name, skill.type, skill.icon, skill.code, skill.sprite," + 
			" skill.movement_type, skill.movement_start_x, skill.movement_start_y, skill.movement_end_x, skill.movement_end_y," + 
			" skill.movement_angle, skill.movement_time, element.name, skill_attribute.multiplier," + 
			" skill_attribute.level, skill_attribute.range, skill_attribute.mp, skill_attribute.hp, skill_attribute.ed, effect.type as effect_type, effect.trigger as effect_trigger," + 
			" effect.duration as effect_duration, effect.value as effect_value, effect.value_percent as effect_value_percent," + 
			" effect.name as effect_name, effect.start as effect_start, effect.requirement as effect_requirement," + 
			" effect.str as effect_str, effect.str_percent as effect_str_percent," + 
			" effect.int as effect_int, effect.int_percent as effect_int_percent," + 
			" effect.spd as effect_spd, effect.spd_percent as effect_spd_percent," + 
			" effect.dex as effect_dex, effect.dex_percent as effect_dex_percent," + 
			" effect.sta as effect_sta, effect.sta_percent as effect_sta_percent," + 
			" effect.vit as effect_vit, effect.vit_percent as effect_vit_percent," + 
			" effect.atk as effect_atk, effect.atk_percent as effect_atk_percent," + 
			" effect.matk as effect_matk, effect.matk_percent as effect_matk_percent," + 
			" effect.def as effect_def, effect.def_percent as effect_def_percent," + 
			" effect.mdef as effect_mdef, effect.mdef_percent as effect_mdef_percent," + 
			" effect.acc as effect_acc, effect.acc_percent as effect_acc_percent," + 
			" effect.eva as effect_eva, effect.eva_percent as effect_eva_percent," + 
			" effect.hp as effect_hp, effect.hp_percent as effect_hp_percent," + 
			" effect.mp as effect_mp, effect.mp_percent as effect_mp_percent," + 
			" effect.ed as effect_ed, effect.ed_percent as effect_ed_percent" + 
			" FROM mopomon_skill" + 
			" JOIN skill ON mopomon_skill.skill_id = skill.id" + 
			" JOIN element ON skill.element_id = element.id" + 
			" JOIN skill_attribute ON mopomon_skill.skill_level = skill_attribute.level AND mopomon_skill.skill_id = skill_attribute.skill_id" + 
			" LEFT JOIN effect ON skill_attribute.effect_id = effect.id" +
			" WHERE  mopomon_skill.mopomon_id = " + mopomon_id , null
		);
	
	} 
	
	/**
	 * Filters only on skill.id, so it returns one row for each mopomon that owns the skill, each
	 * at that mopomon's level, and zero rows when no mopomon owns it. Here element.icon is not
	 * aliased and shares the name icon with skill.icon.
	 */
	public Cursor getSkill(int skill_id){
		
		return myDataBase.rawQuery(
				
			"SELECT mopomon_skill.skill_level as level, skill.name, skill.frame, skill.type, skill.icon, skill.code, skill.sprite," + 
			" skill.movement_type, skill.movement_start_x, skill.movement_start_y, skill.movement_end_x, skill.movement_end_y," + 
			" skill.movement_angle, skill.movement_time, skill.movement_start, skill.movement_end, element.name element_name, element.icon, skill.sound, skill_attribute.multiplier," + 
			" skill_attribute.range, skill_attribute.mp, skill_attribute.hp, skill_attribute.ed, effect.type as effect_type, effect.trigger as effect_trigger," + 
			" effect.duration as effect_duration, effect.value as effect_value, effect.value_percent as effect_value_percent," + 
			" effect.name as effect_name, effect.start as effect_start, effect.requirement as effect_requirement," + 
			" effect.str as effect_str, effect.str_percent as effect_str_percent," + 
			" effect.int as effect_int, effect.int_percent as effect_int_percent," + 
			" effect.spd as effect_spd, effect.spd_percent as effect_spd_percent," + 
			" effect.dex as effect_dex, effect.dex_percent as effect_dex_percent," + 
			" effect.sta as effect_sta, effect.sta_percent as effect_sta_percent," + 
			" effect.vit as effect_vit, effect.vit_percent as effect_vit_percent," + 
			" effect.atk as effect_atk, effect.atk_percent as effect_atk_percent," + 
			" effect.matk as effect_matk, effect.matk_percent as effect_matk_percent," + 
			" effect.def as effect_def, effect.def_percent as effect_def_percent," + 
			" effect.mdef as effect_mdef, effect.mdef_percent as effect_mdef_percent," + 
			" effect.acc as effect_acc, effect.acc_percent as effect_acc_percent," + 
			" effect.eva as effect_eva, effect.eva_percent as effect_eva_percent," + 
			" effect.hp as effect_hp, effect.hp_percent as effect_hp_percent," + 
			" effect.mp as effect_mp, effect.mp_percent as effect_mp_percent," + 
			" effect.ed as effect_ed, effect.ed_percent as effect_ed_percent" + 
			" FROM mopomon_skill" + 
			" JOIN skill ON mopomon_skill.skill_id = skill.id" + 
			" JOIN element ON skill.element_id = element.id" + 
			" JOIN skill_attribute ON mopomon_skill.skill_level = skill_attribute.level AND mopomon_skill.skill_id = skill_attribute.skill_id" + 
			" LEFT JOIN effect ON skill_attribute.effect_id = effect.id" +
			" WHERE skill.id = " + skill_id , null
				
		);
	
	} 
	
	/**
	 * type 0 takes the level from mopomon_skill, and type 1 from dungeon_monster_skill, which also
	 * adds skill.aggresive_point and skill.defensive_point. Any other value matches neither
	 * branch, so the statement stays as initialised. As in the one-argument overload, one row
	 * comes back per owner of the skill.
	 */
	public Cursor getSkill(int skill_id, int type){
		
		String query_statement = "";
		
		if(type == 0){
			
			// Unlike the one-argument overload, this variant aliases element.icon as element_icon,
			// so callers can read it by name.
			query_statement = 
					"SELECT mopomon_skill.skill_level as level, skill.name, skill.frame, skill.type, skill.icon, skill.code, skill.sprite," + 
					" skill.movement_type, skill.movement_start_x, skill.movement_start_y, skill.movement_end_x, skill.movement_end_y," + 
					" skill.movement_angle, skill.movement_time, skill.movement_start, skill.movement_end, element.name element_name, element.icon element_icon, skill.sound, skill_attribute.multiplier," + 
					" skill_attribute.range, skill_attribute.mp, skill_attribute.hp, skill_attribute.ed, effect.type as effect_type, effect.trigger as effect_trigger," + 
					" effect.duration as effect_duration, effect.value as effect_value, effect.value_percent as effect_value_percent," + 
					" effect.name as effect_name, effect.start as effect_start, effect.requirement as effect_requirement," + 
					" effect.str as effect_str, effect.str_percent as effect_str_percent," + 
					" effect.int as effect_int, effect.int_percent as effect_int_percent," + 
					" effect.spd as effect_spd, effect.spd_percent as effect_spd_percent," + 
					" effect.dex as effect_dex, effect.dex_percent as effect_dex_percent," + 
					" effect.sta as effect_sta, effect.sta_percent as effect_sta_percent," + 
					" effect.vit as effect_vit, effect.vit_percent as effect_vit_percent," + 
					" effect.atk as effect_atk, effect.atk_percent as effect_atk_percent," + 
					" effect.matk as effect_matk, effect.matk_percent as effect_matk_percent," + 
					" effect.def as effect_def, effect.def_percent as effect_def_percent," + 
					" effect.mdef as effect_mdef, effect.mdef_percent as effect_mdef_percent," + 
					" effect.acc as effect_acc, effect.acc_percent as effect_acc_percent," + 
					" effect.eva as effect_eva, effect.eva_percent as effect_eva_percent," + 
					" effect.hp as effect_hp, effect.hp_percent as effect_hp_percent," + 
					" effect.mp as effect_mp, effect.mp_percent as effect_mp_percent," + 
					" effect.ed as effect_ed, effect.ed_percent as effect_ed_percent" + 
					" FROM mopomon_skill" + 
					" JOIN skill ON mopomon_skill.skill_id = skill.id" + 
					" JOIN element ON skill.element_id = element.id" + 
					" JOIN skill_attribute ON mopomon_skill.skill_level = skill_attribute.level AND mopomon_skill.skill_id = skill_attribute.skill_id" + 
					" LEFT JOIN effect ON skill_attribute.effect_id = effect.id" +
					" WHERE skill.id = " + skill_id;
			
		}
		else if(type == 1){
			
			query_statement = 
				
					"SELECT dungeon_monster_skill.skill_level as level, skill.name, skill.frame, skill.type, skill.icon, skill.code, skill.sprite," + 
					" skill.movement_type, skill.movement_start_x, skill.movement_start_y, skill.movement_end_x, skill.movement_end_y," + 
					" skill.movement_angle, skill.movement_time, skill.movement_start, skill.movement_end, element.name element_name, element.icon element_icon, skill.sound, skill_attribute.multiplier," + 
					" skill_attribute.range, skill.aggresive_point, skill.defensive_point, skill_attribute.mp, skill_attribute.hp, skill_attribute.ed, effect.type as effect_type, effect.trigger as effect_trigger," + 
					" effect.duration as effect_duration, effect.value as effect_value, effect.value_percent as effect_value_percent," + 
					" effect.name as effect_name, effect.start as effect_start, effect.requirement as effect_requirement," + 
					" effect.str as effect_str, effect.str_percent as effect_str_percent," + 
					" effect.int as effect_int, effect.int_percent as effect_int_percent," + 
					" effect.spd as effect_spd, effect.spd_percent as effect_spd_percent," + 
					" effect.dex as effect_dex, effect.dex_percent as effect_dex_percent," + 
					" effect.sta as effect_sta, effect.sta_percent as effect_sta_percent," + 
					" effect.vit as effect_vit, effect.vit_percent as effect_vit_percent," + 
					" effect.atk as effect_atk, effect.atk_percent as effect_atk_percent," + 
					" effect.matk as effect_matk, effect.matk_percent as effect_matk_percent," + 
					" effect.def as effect_def, effect.def_percent as effect_def_percent," + 
					" effect.mdef as effect_mdef, effect.mdef_percent as effect_mdef_percent," + 
					" effect.acc as effect_acc, effect.acc_percent as effect_acc_percent," + 
					" effect.eva as effect_eva, effect.eva_percent as effect_eva_percent," + 
					" effect.hp as effect_hp, effect.hp_percent as effect_hp_percent," + 
					" effect.mp as effect_mp, effect.mp_percent as effect_mp_percent," + 
					" effect.ed as effect_ed, effect.ed_percent as effect_ed_percent" + 
					" FROM dungeon_monster_skill" + 
					" JOIN skill ON dungeon_monster_skill.skill_id = skill.id" + 
					" JOIN element ON skill.element_id = element.id" + 
					" JOIN skill_attribute ON dungeon_monster_skill.skill_level = skill_attribute.level AND dungeon_monster_skill.skill_id = skill_attribute.skill_id" + 
					" LEFT JOIN effect ON skill_attribute.effect_id = effect.id" +
					" WHERE skill.id = " + skill_id;
			
		}
		
		// Both branches finish with a complete statement, and no arguments are bound.
		return myDataBase.rawQuery(query_statement, null);
	
	} 
	
	/**
	 * Reads one owned mopomon together with its monster row through an implicit join on
	 * monster_id. The multiplier_* columns are not qualified, so they resolve to whichever of the
	 * two tables defines them. If the query throws, the error is logged and null is returned, so
	 * callers must check for null as well as an empty cursor.
	 */
	public Cursor getMopomon(int mopomon_id) {
		
		Cursor c = null;
		
		try{
			
			String query = "SELECT monster.name as monster_name, monster.sprite, multiplier_hp, multiplier_mp, multiplier_ed, multiplier_str, multiplier_dex, multiplier_int, multiplier_vit, multiplier_spd, multiplier_sta, mopomon.level, mopomon.evolution_level, mopomon.experience, mopomon.evolution_experience," +
					" mopomon.str, mopomon.int, mopomon.vit, mopomon.dex, mopomon.spd, mopomon.sta," + 
					" mopomon.bonus_str, mopomon.bonus_dex, mopomon.bonus_int, mopomon.bonus_spd, mopomon.bonus_sta," + 
					" mopomon.ap, mopomon.sp, mopomon.name as mopomon_name, mopomon.id, monster.frame_heavyatk, monster.frame_lightatk, monster.sound_levelup, monster.sound_tired, monster.sound_lose, monster.sound_run, monster.sound_casting, monster.sound_idle, monster.sound_heavyatk, monster.sound_lightatk," +
					" monster.frame_levelup, monster.frame_tired, monster.frame_lose, monster.icon, monster.frame_run, monster.frame_casting, monster.frame_idle, monster.base_hp, monster.base_ed, monster.base_mp FROM mopomon, monster" + 
					" WHERE mopomon.monster_id = monster.id AND mopomon.id = '" + mopomon_id +"'";
			
				// Any exception thrown here is caught below, leaving c null.
				c = myDataBase.rawQuery(query,null);
					
		}catch(Exception e){
				Log.e("DatabaseHelper","Error: " + e.getMessage());
		}
			
		return c;
		
	}
	
	/**
	 * Returns every column of one monster row, or null if the query throws.
	 */
	public Cursor getMonster(int monster_id) {
		
		Cursor c = null;
		
		try{
			
			String query = "SELECT * FROM monster WHERE id = " + monster_id;
				c = myDataBase.rawQuery(query,null);
					
		}catch(Exception e){
				Log.e("DatabaseHelper",e.getMessage());
		}
			
		return c;
		
	}
	
	/**
	 * Despite the parameter name, the value is matched against dungeon_monster.id, not monster.id.
	 * The row combines the dungeon monster's own stats and behaviour timings with its monster's
	 * sprites, frames and multipliers and the element of that monster. An unknown id gives an
	 * empty cursor, and a failing query gives null.
	 */
	public Cursor getDungeonMonster(int monster_id) {
		
		Cursor c = null;
		
		try{
			
			c = myDataBase.rawQuery(
					
					"SELECT element.name as element_name, element.icon as element_icon, monster.name as monster_name, monster.sprite, multiplier_str, multiplier_hp, multiplier_mp, multiplier_ed," +
					" multiplier_dex, multiplier_int, multiplier_vit, multiplier_spd, multiplier_sta," + 
					" dungeon_monster.str, dungeon_monster.int, dungeon_monster.vit, dungeon_monster.dex," +
					" dungeon_monster.spd, dungeon_monster.sta, dungeon_monster.type, dungeon_monster.shake_time, dungeon_monster.gesture_time, dungeon_monster.behaviour," +
					" dungeon_monster.gesture_time_min_offset,  dungeon_monster.gesture_time_max_offset, dungeon_monster.id, monster.frame_heavyatk, monster.frame_lightatk," + 
					" dungeon_monster.level, dungeon_monster.miss_percentage_added," +
					" monster.frame_levelup, monster.frame_tired, monster.frame_lose, monster.icon," + 
					" monster.frame_run, monster.frame_casting, monster.frame_idle, monster.base_hp, monster.base_ed, monster.base_mp" +
					" FROM dungeon_monster, monster, element" + 
					" WHERE dungeon_monster.monster_id = monster.id AND monster.element_id = element.id AND dungeon_monster.id = '" + monster_id +"'"					
					
			,null);

		}catch(Exception e){
				Log.e("Mopomon", e.getMessage());
		}
			
		return c;
		
	}
	
	/**
	 * Lists the skills of one dungeon monster at its configured skill levels, with the same joins
	 * as getMopomonSkill. None of the effect columns is aliased, so effect.mp, hp and ed share
	 * names with the skill_attribute columns, and element.name and icon share names with the skill
	 * columns; these must be read by position. The extra dungeon_monster_skill_id column
	 * identifies the row of the owning link.
	 */
	public Cursor getDungeonMonsterSkill(int monster_id){
		
		return  myDataBase.rawQuery(
				
				"SELECT dungeon_monster_skill.id as dungeon_monster_skill_id ,dungeon_monster_skill.skill_level, skill.id, skill.name, skill.type, skill.icon," +
				" skill.code, skill.sprite, skill.movement_type, skill.movement_start_x, skill.movement_start_y," + 
				" skill.movement_end_x, skill.movement_end_y, skill.movement_angle, skill.movement_time," +
				"element.name, element.icon," +
				"skill_attribute.multiplier, skill_attribute.level, skill_attribute.range, skill_attribute.mp, skill_attribute.hp, skill_attribute.ed," + 
				" effect.type, effect.trigger, effect.duration, effect.value, effect.value_percent, effect.name," + 
				"effect.start, effect.requirement, effect.str, effect.str_percent, effect.int, effect.int_percent," + 
				"effect.spd, effect.spd_percent, effect.dex, effect.dex_percent, effect.sta, effect.sta_percent," + 
				"effect.vit, effect.vit_percent, effect.atk, effect.atk_percent, effect.matk, effect.matk_percent," + 
				"effect.def, effect.def_percent, effect.mdef, effect.mdef_percent, effect.acc, effect.acc_percent," + 
				"effect.eva, effect.eva_percent, effect.hp, effect.hp_percent, effect.mp, effect.mp_percent," + 
				"effect.ed, effect.ed_percent" + 
				" FROM dungeon_monster_skill" + 
				" JOIN skill ON dungeon_monster_skill.skill_id = skill.id" + 
				" JOIN element ON skill.element_id = element.id" + 
				" JOIN skill_attribute ON dungeon_monster_skill.skill_level = skill_attribute.level AND dungeon_monster_skill.skill_id = skill_attribute.skill_id" + 
				" LEFT JOIN effect ON skill_attribute.effect_id = effect.id" + 
				" WHERE dungeon_monster_skill.dungeon_monster_id = " + monster_id
				
		,null);
	
	} 

	/**
	 * Takes a monster id, not a mopomon id, and lists the skills that monster can learn, each with
	 * the min_level needed. Because both joins are LEFT JOINs, a monster with no monster_skill
	 * rows still yields one row with NULL skill fields; an unknown monster yields none.
	 */
	public Cursor getAvailableSkill(int id) {
			Cursor c = 
					myDataBase.rawQuery(
							
							"SELECT monster.id as monster_id, monster_skill.skill_id, monster_skill.min_level, skill.name as skill_name, skill.code as skill_code, skill.icon as skill_icon" +
							" FROM monster" +
							" LEFT JOIN monster_skill ON monster_skill.monster_id=monster.id" +
							" LEFT JOIN skill ON monster_skill.skill_id=skill.id WHERE monster.id = " + id
							
				,null);	
		return c;
	}

	/**
	 * monster_skill is joined on the skill and the mopomon's own monster, so each skill yields one
	 * row. A mopomon without skills still yields one row, with NULL skill fields.
	 */
	public Cursor getActiveSkill(int id) {
			// In SQLite NULLs sort first in ascending order, so a skill-less row would lead the
			// result; mopomon.sp repeats on every row, and skill.* places all skill columns after
			// the first two.
			Cursor c = 
					myDataBase.rawQuery(
							
							"SELECT mopomon_skill.skill_level, mopomon.sp, skill.*, monster_skill.min_level FROM mopomon " + 
							" LEFT JOIN mopomon_skill ON mopomon_skill.mopomon_id=mopomon.id" +
							" LEFT JOIN skill ON mopomon_skill.skill_id=skill.id" + 
							" LEFT JOIN monster_skill ON monster_skill.skill_id=skill.id AND monster_skill.monster_id=mopomon.monster_id " + 
							" WHERE mopomon.id = " + id + " ORDER BY skill.name" 
					
							
				,null);	
		return c;
	}
	
	// MANAGE MOPOMON STARTED
	public Cursor getListMopomon(){
		// Despite the name, this lists monster species rows, not owned mopomon; the LEFT JOIN
		// keeps a monster without a matching element, with a NULL element_name.
		return myDataBase.rawQuery("SELECT monster.*, element.name as element_name FROM monster" +
				" LEFT JOIN element ON element.id = monster.element_id",null);
	}

	public Cursor getSelectedMonster(int id){
		// Same result as getMonster, but without the try/catch, so a query failure reaches the
		// caller instead of returning null.
		return myDataBase.rawQuery("SELECT * FROM monster WHERE id = " + id,null);
	}

	public Cursor getMonsterCount(){
		// Always yields a single row whose only column, row, holds the number of monster rows.
		return myDataBase.rawQuery("SELECT COUNT(id) AS row FROM monster",null);
	}
	
	public void createSession(){
		// Seeds the single session row with id 1 and empty credentials; setSession only ever
		// updates id 1, so this must run first or the update changes nothing.
		myDataBase.execSQL("INSERT INTO session ('id', 'username', 'password') VALUES (1, '', '')");
	}
	public Cursor getSession(){
		return myDataBase.rawQuery("SELECT * FROM session",null);
	}
	
	public void setSession(String username, String password){
		// The values are bound as arguments rather than spliced into the SQL, so quotes in a
		// username or password do not break the statement.
		myDataBase.execSQL("UPDATE session SET username = ?, password = ? WHERE id = 1",
				new Object[] { username, password });
	}
	
	/**
	 * Returns the raw mopomon row for one id, without joining its monster.
	 */
	public Cursor getMopomonUser(int id){
		return myDataBase.rawQuery("SELECT * FROM mopomon WHERE id = " + id,null);
	}
	/**
	 * The caller supplies the primary id. Only name is bound as an argument; every number is
	 * spliced into the statement text. The parameter intl fills the column int, and the VALUES
	 * order must stay aligned with the column list above.
	 */
	public void insertMopomon(int id, int monster_id, int player_id, String name,
			int type, int level, int evolution_level, int experience, int evolution_experience, int str,
			int intl, int vit, int dex, int spd, int sta, int equipment_rear, int equipment_side, 
			int equipment_bottom, int bonus_str, int bonus_dex, int bonus_int, int bonus_vit, int bonus_spd,
			int bonus_sta, int ap, int sp){
		myDataBase.execSQL("INSERT INTO mopomon " +
				"('id', 'monster_id', 'player_id', 'name', 'type', 'level'," +
				" 'evolution_level', 'experience', 'evolution_experience', 'str', 'int'," +
				" 'vit', 'dex', 'spd', 'sta', 'equipment_rear'," +
				" 'equipment_side', 'equipment_bottom', 'bonus_str', 'bonus_dex',"  +
				" 'bonus_int', 'bonus_vit', 'bonus_spd', 'bonus_sta', 'ap', 'sp')" +
				" VALUES (" + id + ", " + monster_id + ", " + player_id + ", ?, " +
				type + ", " + level +  ", " + evolution_level + ", " + experience + ", " +
				evolution_experience + ", " + str +  ", " + intl + ", " + vit + ", " + dex + "," + 
				" " + spd + ", " + sta + ", "  + equipment_rear + ", " + equipment_side + ", " + 
				equipment_bottom + ", " + bonus_str + ", " + bonus_dex + ", " + bonus_int + ", " +
				bonus_vit + ", " + bonus_spd + ", " + bonus_sta + ", " + ap + ", " + sp + ")",
				new Object[] { name }
			);
	}
	/**
	 * Overwrites every stat, bonus, equipment, level and point column of one mopomon, but not its
	 * name, type, monster_id or player_id. Unlike the other updates, the id arrives as a String
	 * and is bound to the WHERE clause.
	 */
	public void updateMopomon(String id, int level, int evolution_level, int experience, int evolution_experience, int str,
			int intl, int vit, int dex, int spd, int sta, int equipment_rear, int equipment_side, 
			int equipment_bottom, int bonus_str, int bonus_dex, int bonus_int, int bonus_vit, int bonus_spd,
			int bonus_sta, int ap, int sp){
		myDataBase.execSQL(
				"UPDATE mopomon SET str = " + str + ", " +
				"vit = " + vit + ", " + 
				"spd = " + spd + ", " +
				"int = " + intl + ", " +
				"dex = " + dex + ", " +
				"sta = " + sta + ", " +
				"ap = " + ap + ", " +
				"sp = " + sp + ", " +
				"experience = " + experience + ", " +
				"evolution_experience = " + evolution_experience + ", " +
				"equipment_bottom = " + equipment_bottom + ", " +
				"equipment_side = " + equipment_side + ", " +
				"equipment_rear = " + equipment_rear + ", " +
				"level = " + level + ", " +
				"evolution_level = " + evolution_level + ", " +
				"bonus_str = " + bonus_str + ", " +
				"bonus_int = " + bonus_int + ", " +
				"bonus_vit = " + bonus_vit + ", " +
				"bonus_sta = " + bonus_sta + ", " +
				"bonus_spd = " + bonus_spd + ", " +
				"bonus_dex = " + bonus_dex + " WHERE id = ?",
				new Object[] { id }
			);
	}
	/**
	 * Writes only the six base stats and ap; bonus stats, sp and the level fields keep their
	 * stored values.
	 */
	public void updateMopomonStats(int id, int str,
			int intl, int vit, int dex, int spd, int sta, int ap){
		myDataBase.execSQL("UPDATE mopomon SET " +
				"str = " + str + ", " +
				"vit = " + vit + ", " +
				"spd = " + spd + ", " +
				"int = " + intl + ", " +
				"dex = " + dex + ", " +
				"sta = " + sta + ", " +
				"ap = " + ap + "  WHERE id = " + id
			);
	}
	/**
	 * Writes the level and evolution progress together with both point pools, leaving the stats
	 * unchanged.
	 */
	public void updateMopomonLevel(int id, int level,
			int evolution_level, int experience, int evolution_experience, int ap, int sp){
		myDataBase.execSQL(
				"UPDATE mopomon SET " +
				"level = " + level + ", " +
				"evolution_level = " + evolution_level + ", " +
				"experience = " + experience + ", " +
				"evolution_experience = " + evolution_experience + ", " +
				"ap = " + ap + ", " +
				"sp = " + sp + " WHERE id = " + id
			);
	}
	/**
	 * Changes only sp; an id with no row updates nothing and raises no error.
	 */
	public void updateMopomonSp(int id, int sp){
		myDataBase.execSQL(
				"UPDATE mopomon SET " +
				"sp = " + sp + " WHERE id = " + id
			);
	}
	/**
	 * Returns every stored mopomon row.
	 */
	public Cursor getMopomonTabel(){
		return myDataBase.rawQuery("SELECT * FROM mopomon",null);
	}
	/**
	 * Returns the raw mopomon_skill link rows for one mopomon, with no skill details joined in.
	 */
	public Cursor getListSkill(int id){
		return myDataBase.rawQuery("SELECT * FROM mopomon_skill WHERE mopomon_id = " + id,null);
	}
	/**
	 * The parameter order differs from the column order: the SQL writes skill_level, mopomon_id,
	 * skill_id, then id. Every value is written as a quoted literal.
	 */
	public void insertMopomonSkill(int mopomon_id, int skill_id, int skill_level, int id){
		myDataBase.execSQL("INSERT INTO mopomon_skill(skill_level, mopomon_id, skill_id, id) VALUES('" + skill_level + "', '" 
				+ mopomon_id + "', '" + skill_id + "', '" + id + "')"
		);
	}
	/**
	 * Changes the level of one mopomon's existing skill; it never adds a link, so a newly learned
	 * skill needs insertMopomonSkill instead.
	 */
	public void updateMopomonSkill(int mopomon_id, int skill_id, int skill_level){
		myDataBase.execSQL(
				"UPDATE mopomon_skill" +
				" SET skill_level=" + skill_level + " WHERE mopomon_id = " + mopomon_id + " and skill_id = " + skill_id
			);
	}
	/**
	 * Returns the plain skill row for one id, with no attribute, element or effect joins.
	 */
	public Cursor getListSkillDetail(int id){
		return myDataBase.rawQuery("SELECT * FROM skill WHERE id = " + id,null);
	}
}
