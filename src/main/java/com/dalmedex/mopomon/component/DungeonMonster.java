package com.dalmedex.mopomon.component;

import android.content.Context;
import android.database.Cursor;
import android.util.FloatMath;

import com.dalmedex.mopomon.model.DatabaseHelper;

/**
 * Each Dungeon has different monster that will be the opponent in this fight.
 * This dungeon monster will be fighting with the animation duration, player
 * damage, and dungeon monster level and other variables.
 */
public class DungeonMonster extends Monster {
	private String dungeonMonsterType;
	private int encounterProbability;
	private String hpMultiplier;
	private String mpMultiplier;
	
	/**
	 * A value of -1 means no skill will be used this turn. doAction sets it that way when the
	 * monster lacks the ED or MP for the chosen skill.
	 */
	private int skillIndex = 0;
	private boolean isDoAction = false;
	private boolean isShake = false;
	private boolean isShakeAndSkill = false;
	private float calculatedGestureTime = 0;
	private int shakeCounterToSkill = 0;
	private int shakeCounter = 0;
	
	// Dungeon monster specific attributes
	private String shakeTime;
	private String gestureTime;
	private String behaviour;
	private String gestureTimeMinOffset;
	private String gestureTimeMaxOffset;
	private String missPercentageAdded;
	
	// Variable untuk skill codes
	private String[] skillCodes;
	/**
	 * Initialize and Create Dungeon Monster
	 * 
	 * @param context
	 * @param dungeonMonsterId
	 * @throws Exception
	 */
	public DungeonMonster(Context context, int dungeonMonsterId) 
			throws Exception {
		this.context = context;

		DatabaseHelper datasource;
		datasource = new DatabaseHelper(context);
		datasource.openDataBase();
		Cursor cursor = datasource.getDungeonMonster(dungeonMonsterId);
		
		// An empty result means the id matched no row. The cursor and database are closed before
		// throwing so neither stays open.
		if (cursor.moveToNext() == false) {
			cursor.close();
			datasource.close();
			throw new Exception("Invalid Dungeon Monster Id");
		}
		
		int columnIndex;	// variabel penampung column perolehan data
		StringBuilder str;	// variabel penampung string sementara
		
		columnIndex = cursor.getColumnIndex("id");
		this.id = cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("level");
		this.level = cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("str");
		this.strength = cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("spd");
		this.speed = cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("sta");
		this.stamina = cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("dex");
		this.dexterity = cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("int");
		this.intelligence = cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("vit");
		this.vitality = cursor.getInt(columnIndex);

		// The level read above must already be set, because every stat bonus scales with it. For
		// example, level 3 with a multiplier of 2 gives a bonus of 6.
		columnIndex = cursor.getColumnIndex("multiplier_str");
		this.strengthBonus = this.level * cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("multiplier_spd");
		this.speedBonus = this.level * cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("multiplier_sta");
		this.staminaBonus = this.level * cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("multiplier_dex");
		this.dexterityBonus = this.level * cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("multiplier_int");
		this.intelligenceBonus = this.level * cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("multiplier_vit");
		this.vitalityBonus = this.level * cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("multiplier_hp");
		this.multiplierHP = cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("multiplier_mp");
		this.multiplierMP = cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("sprite");
		this.spritePath = cursor.getString(columnIndex);
		
		columnIndex = cursor.getColumnIndex("icon");
		this.iconPath = cursor.getString(columnIndex);
		
		columnIndex = cursor.getColumnIndex("base_ed");
		this.baseED = cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("base_mp");
		this.baseMP = cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("base_hp");
		this.baseHP = cursor.getInt(columnIndex);
		
		// The frameCount slots follow a fixed order: idle, casting, run, light attack, heavy
		// attack, lose, tired, level up. Code indexing frameCount depends on that order.
		columnIndex = cursor.getColumnIndex("frame_idle");
		this.frameCount[STANCE_IDLE] = cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("frame_casting");
		this.frameCount[STANCE_CASTING] = cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("frame_run");
		this.frameCount[STANCE_RUN] = cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("frame_lightatk");
		this.frameCount[STANCE_LIGHT_HIT] = cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("frame_heavyatk");
		this.frameCount[STANCE_HEAVY_HIT] = cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("frame_lose");
		this.frameCount[STANCE_LOSE] = cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("frame_tired");
		this.frameCount[STANCE_TIRED] = cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("frame_levelup");
		this.frameCount[STANCE_LEVEL_UP] = cursor.getInt(columnIndex);
		
		columnIndex = cursor.getColumnIndex("monster_name");
		// String.valueOf turns a null name column into the text "null". The stored name is the
		// base name followed by " LVL " and the level.
		str = new StringBuilder(String.valueOf(cursor.getString(columnIndex)));
		this.name = str.append(" LVL ").append(this.level).toString();
		
		columnIndex = cursor.getColumnIndex("shake_time");
		this.shakeTime = cursor.getString(columnIndex);
		
		columnIndex = cursor.getColumnIndex("gesture_time");
		this.gestureTime = cursor.getString(columnIndex);
		
		columnIndex = cursor.getColumnIndex("behaviour");
		this.behaviour = cursor.getString(columnIndex);
		
		columnIndex = cursor.getColumnIndex("gesture_time_min_offset");
		this.gestureTimeMinOffset = cursor.getString(columnIndex);
		
		columnIndex = cursor.getColumnIndex("gesture_time_max_offset");
		this.gestureTimeMaxOffset = cursor.getString(columnIndex);
		
		columnIndex = cursor.getColumnIndex("miss_percentage_added");
		this.missPercentageAdded = cursor.getString(columnIndex);
		
		cursor.close();
		
		// mencari list skill dari monster untuk dimasukkan ke temporari list. 
		Skill tempSkill;
		cursor = datasource.getDungeonMonsterSkill(this.id);

		// The array is sized to the row count, so index i fills it exactly. A monster with no
		// skill rows gets an empty array.
		this.skillCodes = new String[cursor.getCount()];
		for(int i=0; cursor.moveToNext(); i++) {
			// mengambil skill id dari list
			columnIndex = cursor.getColumnIndex("id");
			int skillId = cursor.getInt(columnIndex);
			// memasukkan skill tertentu ke dalam list skill monster.
			tempSkill = new Skill(context, skillId, 1);
			tempSkill.setSkillListener(this);
			this.skillCodes[i] = tempSkill.getCode();
			// The map is keyed by code. Two skills sharing a code keep two array slots but only
			// one map entry.
			this.skillMap.put(tempSkill.getCode(), tempSkill);
		}
		cursor.close();
		
		datasource.close();
		
		// This runs only after every core stat and bonus above has been loaded.
		updateSubStats();	// update sub-stats
	}
	
	/**
	 * Dungeon Monster Type
	 * Will be used to evaluate the behavior that the dungeon monster will perform
	 * during interaction with the player
	 */
	public void setDungeonMonsterType(String monsterType) {
		this.dungeonMonsterType = monsterType;
	}

	public String getDungeonMonsterType() {
		return this.dungeonMonsterType;
	}
	
	/**
	 * Dungeon Monster Encounter Probability
	 * Will be used to generate the dungeon monster
	 */
	public void setDungeonMonsterEncounterProbability(int monsterProbability) {
		this.encounterProbability = monsterProbability;
	}
	
	public int getDungeonMonsterEncounterProbability() {
		return this.encounterProbability;
	}	
	
	/**
	 * Dungeon Monster HP Multiplier
	 * Will be used to generate the Dungeon Monster HP
	 */
	public void setDungeonMonsterHPMultiplier(String monsterHPM) {
		this.hpMultiplier = monsterHPM;
	}
	
	public String getDungeonMonsterHPMultiplier() {
		return this.hpMultiplier;
	}
	
	/**
	 * Dungeon Monster MP Multiplier
	 * Will be used to generate the Dungeon Monster MP
	 */
	public void setDungeonMonsterMPMultiplier(String monsterMPM) {
		this.mpMultiplier = monsterMPM;
	}
	
	public String getDungeonMonsterMPMultiplier() {
		return this.mpMultiplier;
	}
	
	/**
	 * Set Shake Duration
	 * Time needed by the dungeon monster for a single shake.
	 */
	public void setShakeTime(String shakeTime) {
		this.shakeTime = shakeTime;
	}
	
	/**
	 * Get Shake Duration
	 * Time needed by the dungeon monster for a single shake.
	 */
	public String getShakeTime() {
		return this.shakeTime;
	}
	
	/**
	 * Set Gesture Time
	 * Will be used to determine how long time gesture when player and dungeon monster
	 * interaction, both during counter attacking and attacking.
	 */
	public void setGestureTime(String gestureTime) {
		this.gestureTime = gestureTime;
	}
	
	/**
	 * Get Gesture Time
	 * Will be used to determine how long time gesture when player and dungeon monster
	 * interaction, both during counter attacking and attacking.
	 */
	public String getGestureTime() {
		return this.gestureTime;
	}
	
	/**
	 * Set Behaviour
	 * Will be used to determine which monster is going to use attack or defense
	 * skill.
	 */
	public void setBehaviour(String behaviour) {
		this.behaviour = behaviour;
	}
	
	/**
	 * Get Behaviour
	 * Will be used to determine which monster is going to use attack or defense
	 * skill.
	 */
	public String getBehaviour() {
		return this.behaviour;
	}
	
	/**
	 * Get miss percentage occured that is added once both interaction of player and 
	 * dungeon monster whether by attacking or counter attacking. 
	 */
	public String getMissPercentageAdded() {
		return this.missPercentageAdded;
	}
	
	public void setMissPercentageAdded(String missPercentageAdded) {
		this.missPercentageAdded = missPercentageAdded;
	}
	
	/**
	 * Set Gesture Time Max OffSet
	 * Will be used to determine the randomizing seconds offset of glitches of
	 * monster maximum gesture time.
	 */
	public void setGestureTimeMaxOffset(String gestureTimeMaxOffset) {
		this.gestureTimeMaxOffset = gestureTimeMaxOffset;
	}
	
	/**
	 * Get Gesture Time Max OffSet
	 * Will be used to determine the randomizing seconds offset of glitches of
	 * monster maximum gesture time.
	 */
	public String getGestureTimeMaxOffset() {
		return this.gestureTimeMaxOffset;
	}
	
	/**
	 * Set Gesture Time Min OffSet
	 * Will be used to determine the randomizing seconds offset of glitches of
	 * monster mininum gesture time.
	 */
	public void setGestureTimeMinOffset(String gestureTimeMinOffset) {
		this.gestureTimeMinOffset = gestureTimeMinOffset;
	}
	
	/**
	 * Get Gesture Time Min OffSet
	 * Will be used to determine the randomizing seconds offset of glitches of
	 * monster mininum gesture time.
	 */
	public String getGestureTimeMinOffset() {
		return this.gestureTimeMinOffset;
	}
	
	/**
	 * Will return skill index that was randomly generated.
	 */
	public int getSkillIndex() {
		return this.skillIndex;
	}
	
	public String[] getSkillCodes() {
		return this.skillCodes;
	}
	
	/**
	 * Action
	 * Will return true if the dungeon monster is decided to make an attack. Otherwise,
	 * false
	 */
	public void setDoAction(boolean isDoAction) {
		this.isDoAction = isDoAction;
	}
	
	public boolean isDoAction() {
		return (this.isDoAction);
	}
	
	/**
	 * Will return true if the dungeon monster is decided to do shake. Otherwise,
	 * false
	 */
	public void setShake(boolean isShake) {
		this.isShake = isShake;
	}
	
	public boolean isShake() {
		return (this.isShake);
	}
	
	/**
	 * Will return true if the dungeon monster is decided to do shake and at the same time
	 * giving the skill in the same turn. Otherwise, false that will make the dungeon
	 * monster only do shake and not giving skill.
	 */
	public void setShakeAndSkill(boolean isShakeAndSkill) {
		this.isShakeAndSkill = isShakeAndSkill;
	}
	
	public boolean isShakeAndSkill() {
		return (this.isShakeAndSkill);
	}
	
	/**
	 * Will be used to calculate gesture time
	 */
	public void setCalculatedGestureTime(float calculatedGestureTime) {
		this.calculatedGestureTime = calculatedGestureTime;
	}
	
	public float getCalculatedGestureTime() {
		return (this.calculatedGestureTime);
	}
	
	// Jumlah shake untuk menembakkan skill.
	public void setShakeCounterToSkill(int shakeCounterToSkill) {
		this.shakeCounterToSkill = shakeCounterToSkill;
	}
	
	public int getShakeCounterToSkill() {
		return (this.shakeCounterToSkill);
	}
	
	// Counter setiap pergerakan shake dungeon monster.
	public void setShakeCounter(int shakeCounter) {
		this.shakeCounter = shakeCounter;
	}
	
	public int getShakeCounter() {
		return (this.shakeCounter);
	}
	
	// =================================================================================
	// ================================ Period ========================================
	// =================================================================================		
	
	/**
	 * Will be used to randomize Skill when Dungeon Monster is going to give skill.
	 * Based on behaviour of monster that can be aggresive or defensive.
	 */
	public int randomizeSkillIndexBasedOnType(String behaviour) {
		// Picks a skill index at random, weighted by each skill's aggressive or defensive points.
		// With points 3, 5 and 2 the total is 10 and the draw runs from 1 to 10. Draws 1 to 3 use
		// up the first skill's points, so index 0 is returned; a draw of 4 leaves 1 after the
		// first skill, and the second skill uses it up, so index 1 is returned. For any behaviour
		// other than "aggresive" or "defensive" the total stays 0 and index 0 is returned. The
		// behaviour strings must match exactly.
		int skillIndexTemp = 0;
		int remainingPoint = 0;
		
		// pertama yang dilakukan adalah penyesuaian stat yang harus sesuai dengan behaviour
		// generate skill sesuai dengan behaviour
		int i;
		// The loop is bounded by the map size, not skillCodes.length. It reads skillCodes in array
		// order.
		for (i=0; i<this.skillMap.size(); i++) {
			// Aggresive
			if (behaviour.equals("aggresive")) {
				remainingPoint += this.skillMap.get(this.skillCodes[i]).getAggresivePoint();
			} 
			// Defensive
			else if (behaviour.equals("defensive")) {
				remainingPoint += this.skillMap.get(this.skillCodes[i]).getDefensivePoint();
			}
		}
		
		// random dengan batasan remaining point
		remainingPoint = (int)Math.ceil(Math.random() * remainingPoint);
		
		// Skill Index based on Point
		while (remainingPoint > 0) {
			// Aggresive
			if (behaviour.equals("aggresive")) {
				remainingPoint -= this.skillMap.get(this.skillCodes[skillIndexTemp]).getAggresivePoint();
			} 
			// Defensive
			else if (behaviour.equals("defensive")) {
				remainingPoint -= this.skillMap.get(this.skillCodes[skillIndexTemp]).getDefensivePoint();
			}
			
			if (remainingPoint <= 0) {
				break;
			} else {
				skillIndexTemp++;
			}
		}
		
		return skillIndexTemp;
	}
	
	/**
	 * Will be used to calculate Total Gesture Time using offset randomization
	 * If the random offset is positive, each gesture time is extended by a random part
	 * of the max offset, otherwise by a random part of the min offset.
	 */
	public float calculateTotalGestureTimeWithOffsetCalculation(float gestureTime, float gestureTimeMinOffset,
			float gestureTimeMaxOffset, int gestureSkillLength) {
		float totalGestureTime = 0;					// total gesture time yang dicatat nantinya.
		float rangeOfOffset = 0;					// besarnya range dari minimal Offset s/d maksimal Offset
		float randomOffset = 0;						// besarnya Offset Random yang dirandom
		float nonAbsoluteRandomOffset = 0; 			// besarnya Offset Random yang dirandom
		float tempGestureTime = 0;					// sementara nilai gesture time berdasarkan offset dirandom
		
		// The sign of one random value between min and max decides the direction for every gesture
		// in this call. All gestures in the call are therefore lengthened by a random part of max,
		// or all are shifted by a random part of min.
		rangeOfOffset = gestureTimeMaxOffset - gestureTimeMinOffset;
		randomOffset = (float) (Math.random() * rangeOfOffset);
		nonAbsoluteRandomOffset = randomOffset + gestureTimeMinOffset;
		
		// For example, with gestureTime 0.5, min -0.2, max 0.3 and two gestures, a positive draw
		// gives a total between 1.0 and 1.6. A count of zero returns 0.
		for(int i=0; i<gestureSkillLength; i++) {
			if (nonAbsoluteRandomOffset <= 0) {
				randomOffset = (float)(Math.random() * gestureTimeMinOffset);
			} else {
				randomOffset = (float)(Math.random() * gestureTimeMaxOffset);
			}
			
			tempGestureTime = gestureTime + randomOffset;
			totalGestureTime += tempGestureTime;
		}
		
		return (totalGestureTime);
	}
	
	/**
	 * Will be used to count calculated gesture time from all gesture time
	 * of rhythm gesture that is occured from swiping 
	 */
	public void countCalculatedGestureTime(final int skillIndex) {
		float localGestureTimeMinOffset;
		float localGestureTimeMaxOffset;
		float localGestureTime; 
		int localDungeonMonsterSkillLength;
		
		// Retrieve data dari parameter-parameter yang dibutuhkan
		localGestureTimeMinOffset = Float.parseFloat(getGestureTimeMinOffset()); 
		// These values are stored as strings and parsed on every call. Null or non-numeric text
		// throws here.
		localGestureTimeMaxOffset = Float.parseFloat(getGestureTimeMaxOffset());
		localGestureTime = Float.parseFloat(getGestureTime());
		// Each character of the skill code counts as one gesture. A four-character code gives four
		// gestures.
		localDungeonMonsterSkillLength = this.skillCodes[skillIndex].length();
		// This overwrites calculatedGestureTime as a side effect.
		this.calculatedGestureTime = calculateTotalGestureTimeWithOffsetCalculation(localGestureTime, localGestureTimeMinOffset, 
				localGestureTimeMaxOffset, localDungeonMonsterSkillLength);
	}
	
	/**
	 * Will be used to generate shake that monster usually does during the 3 secs 
	 * after moving skill.
	 */
	public int enemyCalculateShakeCountInFreeTime(final int skillIndex) {
		float localDungeonMonsterFreeTime;
		float localDungeonMonsterFreeTimeShakeCount;
		int localDungeonMonsterFreeTimeShakeCountInt;
		float localshakeTime;
		
		// Menghitung delay free time jika menggunakan skill
		countCalculatedGestureTime(skillIndex);
		// Shakes fill whatever remains of a 3-second window after the skill's gestures. For
		// example, gestures taking 1.4 with a shake time of 0.5 give 1.6 / 0.5 = 3.2, floored to
		// 3. Gestures longer than 3 seconds give a negative count.
		localDungeonMonsterFreeTime = 3f - getCalculatedGestureTime();
		localshakeTime = Float.parseFloat(getShakeTime());
		localDungeonMonsterFreeTimeShakeCount = localDungeonMonsterFreeTime / localshakeTime; 
		localDungeonMonsterFreeTimeShakeCountInt = (int) FloatMath.floor(localDungeonMonsterFreeTimeShakeCount);
		
		return (localDungeonMonsterFreeTimeShakeCountInt);
	}
	
	/**
	 * Dungeon Monster will make prediction if able to get shake and skill
	 */
	public boolean enemyMakePredictionIfAbleShakeAndSkillWith(final int skillIndex) {
		float localDungeonMonsterFreeTimeShakeCount;
		float localDungeonMonsterStaminaForFreeTimeShake;
		float localDungeonMonsterStaminaPerShake;
		boolean isShakeAndSkill;
		int localDungeonMonsterCurrentStamina;
		int localDungeonMonsterSkillED;
		
		// melakukan kalkulasi jumlah shake untuk menggunakan skill dan kalkulasi shake untuk memenuhi stamina pada susunan shake dan skill
		localDungeonMonsterFreeTimeShakeCount = enemyCalculateShakeCountInFreeTime(skillIndex);
		// This also stores the shake count on the monster, even when the prediction turns out
		// false.
		shakeCounterToSkill = (int) localDungeonMonsterFreeTimeShakeCount;
		
		// Each shake is assumed to restore 5 ED.
		localDungeonMonsterStaminaPerShake = 5; // yang diset dari awal.
		localDungeonMonsterStaminaForFreeTimeShake = localDungeonMonsterStaminaPerShake * localDungeonMonsterFreeTimeShakeCount;
		localDungeonMonsterCurrentStamina = getCurrentED();
		localDungeonMonsterSkillED = this.skillMap.get(this.skillCodes[skillIndex]).getEDUse();
		// For example, 10 current ED plus 3 shakes at 5 each gives 25, which covers a skill
		// costing 20, so the result is true.
		if ((localDungeonMonsterCurrentStamina + localDungeonMonsterStaminaForFreeTimeShake) >= localDungeonMonsterSkillED) {
			isShakeAndSkill = true;
		} else {
			isShakeAndSkill = false;
		}
		
		return isShakeAndSkill;
	}
	
	/**
	 * Randomize Skill Index. 
	 * Will be used as main delegator of Skill Index randomization and skill index
	 * calculation to be calculated damage.
	 */
	public int randomizeSkillIndex() {
		String localbehaviour;
	
		localbehaviour = getBehaviour();
		skillIndex = randomizeSkillIndexBasedOnType(localbehaviour);
		// Damage is calculated for the chosen skill before any ED or MP check. It happens even if
		// doAction later cancels the skill. An empty skill list throws here because index 0 is out
		// of range.
		calculateSkillDamage(this.skillCodes[skillIndex]);
		
		return skillIndex;
	}
	
	/**
	 * Picks a skill, then decides whether to shake, skill, or both. isShake always ends true. This
	 * method never clears isDoAction, isShake or isShakeAndSkill, so callers reset them through
	 * the setters.
	 */
	public void doAction() {
		// Dungeon monster will do action
		isDoAction = true;				
		
		// Random Skill Index.
		skillIndex = randomizeSkillIndex();
		
		// Jika ED tidak mencukupi untuk menggunakan skill, maka
		if (this.skillMap.get(this.skillCodes[skillIndex]).getEDUse() > getCurrentED()) {
			// Mensimulasikan kemungkinan jika set stamina minimal bisa
			// mencukupi tatkala melakukan skill dan setelah melakukan
			// shake setelah itu.
			isShakeAndSkill = enemyMakePredictionIfAbleShakeAndSkillWith(skillIndex);
			
			// Jika ED tidak mencukupi untuk Shake and Skill, maka Dungeon Monster akan
			// mengeset shake.
			if (!isShakeAndSkill) {
				// Even with shakes, ED would not cover the skill, so the skill is dropped and the
				// monster only shakes.
				skillIndex = -1;
				isShake = true;
			} else if (isShakeAndSkill) {
				isShake = true;
			}
		} else {
			// Jika ED mencukupi untuk menggunakan skill yang terdeteksi, maka
			// melakukan kalkulasi jumlah shake untuk menggunakan skill dan kalkulasi 
			// shake untuk memenuhi stamina pada susunan shake dan skill
			int localDungeonMonsterFreeTimeShakeCountInt;
			// ED already covers the skill, but the shake count is still needed to fill the
			// remaining free time.
			localDungeonMonsterFreeTimeShakeCountInt = enemyCalculateShakeCountInFreeTime(skillIndex);
			shakeCounterToSkill = localDungeonMonsterFreeTimeShakeCountInt;
			
			isShakeAndSkill = true;
			isShake = true;
		}
		
		// Jika MP tidak mencukupi untuk menggunakan skill, maka skill dibatalkan
		if ((skillIndex != -1) && (this.skillMap.get(this.skillCodes[skillIndex]).getMPUse() > getCurrentMP())) {
			// The MP check runs after the ED decision. Its -1 guard keeps an already cancelled
			// skill from being read.
			skillIndex = -1;
		}
	}
}
