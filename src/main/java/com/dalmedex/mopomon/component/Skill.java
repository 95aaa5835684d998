/*
 * Loads one skill's stored settings from the database into fields, then uses them to run the
 * skill's battle animation. The caller first calls createSprite, then gives the player and enemy
 * sprite rectangles. Next, calculateSpriteProperties turns the anchor names and offsets into start
 * and end scene positions, using the sprite's own size. Last, animate either plays the frames in
 * place or moves the sprite from start to end, and it reports the start and end to the
 * ISkillListener. The sprite must exist before positions are calculated, and a listener must be
 * set before animate runs, because both paths call it without a null check.
 */
package com.dalmedex.mopomon.component;

import android.content.Context;
import android.database.Cursor;

import com.dalmedex.mopomon.model.DatabaseHelper;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveModifier;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.modifier.IModifier;

public class Skill {
	private String elementName;
	private String elementIcon;
	private int level;
	private String name;
	private String type;
	private String code;
	private String spritePath;
	private AnimatedSprite sprite;
	private String movementType;
	/**
	 * Offsets in pixels from the anchor named by movementStart or movementEnd. When the skill is
	 * on the player side, the X offsets are added. Otherwise they are subtracted, so the offset is
	 * mirrored. The Y offsets are always added.
	 */
	private int movementStartX;
	private int movementStartY;
	private int movementEndX;
	private int movementEndY;
	private int movementTime;
	private float movementAngle;
	private float multiplier;
	private int MPUse;
	private int HPUse;
	private int EDUse;
	private int range;
	
	/**
	 * The effect settings are only loaded and exposed through getters; none of the shown methods
	 * reads them. The percent fields are declared float but filled with getInt, so they only ever
	 * hold whole-number values.
	 */
	private String effectType;
	private String effectTrigger;
	private int effectDuration;
	private int effectValue;
	private float effectValuePercent;
	private String effectName;
	private String effectStart;
	private String effectRequirement;
	
	private int effectSTR;
	private float effectSTRPercent;
	private int effectINT;
	private float effectINTPercent;
	private int effectSPD;
	private float effectSPDPercent;
	private int effectDEX;
	private float effectDEXPercent;
	private int effectSTA;
	private float effectSTAPercent;
	private int effectVIT;
	private float effectVITPercent;
	private int effectATK;
	private float effectATKPercent;
	private int effectMATK;
	private float effectMATKPercent;
	private int effectDEF;
	private float effectDEFPercent;
	private int effectMDEF;
	private float effectMDEFPercent;
	private int effectACC;
	private float effectACCPercent;
	private int effectEVA;
	private float effectEVAPercent;
	private int effectHP;
	private float effectHPPercent;
	private int effectMP;
	private float effectMPPercent;
	private int effectED;
	private float effectEDPercent;
	
	/**
	 * Loaded from the "frame" column and only exposed through getFrame. The playback in animate
	 * uses its own 100 ms frame duration.
	 */
	private int frame;
	private String soundPath;
	
	/**
	 * Filled only when the constructor's source is 1; for any other source both stay 0.
	 */
	private int aggresivePoint;
	private int defensivePoint;
	
	/**
	 * Scene coordinates set by calculateSpriteProperties, with endX also settable through setEndX.
	 * When start equals end, animate plays the frames in place; otherwise it moves the sprite.
	 */
	private int startX;
	private int startY;
	private int endX;
	private int endY;
	
	/**
	 * True when the skill belongs to the player side. It chooses whether X offsets are added or
	 * subtracted. createSprite also sets it, so a setPosition call made before createSprite is
	 * overwritten.
	 */
	private boolean playerPosition;
	
	private ISkillListener skillListener;
	
	/**
	 * The player sprite's rectangle in scene coordinates. The SELF_* anchors use it no matter
	 * which side owns the skill.
	 */
	private int playerX;
	private int playerY;
	private int playerWidth;
	private int playerHeight;
	
	/**
	 * The enemy sprite's rectangle in scene coordinates. The ENEMY_* anchors use it no matter
	 * which side owns the skill.
	 */
	private int enemyX;
	private int enemyY;
	private int enemyWidth;
	private int enemyHeight;
	
	/**
	 * Optional; while it is null, animate plays no sound.
	 */
	private Sound sound;
	
	/**
	 * Anchor names such as "ENEMY_TL" or "SELF_BR". A name outside the eight handled ones leaves
	 * the matching start or end coordinates at their previous values, which are 0 on the first
	 * call.
	 */
	private String movementStart;
	private String movementEnd;
	
	/**
	 * Queries the row for skillId and source and copies every column into fields. If the cursor
	 * returns several rows, each row overwrites the last, so the final row wins. If it returns
	 * none, every field keeps its default (null strings, zero numbers). A failure in openDataBase
	 * or the query propagates as the declared Exception.
	 */
	public Skill(Context appContext, int skillId, int source) throws Exception {
		DatabaseHelper dbh = new DatabaseHelper(appContext);
		dbh.openDataBase();
		
		Cursor c = dbh.getSkill(skillId, source);
		while (c.moveToNext()) {
			this.level = c.getInt(c.getColumnIndex("level"));
			this.name = c.getString(c.getColumnIndex("name"));
			this.type = c.getString(c.getColumnIndex("type"));
			this.code = c.getString(c.getColumnIndex("code"));
			this.spritePath = c.getString(c.getColumnIndex("sprite"));
			this.movementType = c.getString(c.getColumnIndex("movement_type"));
			this.movementStart = c.getString(c.getColumnIndex("movement_start"));
			this.movementEnd = c.getString(c.getColumnIndex("movement_end"));
			this.movementStartX = c.getInt(c.getColumnIndex("movement_start_x"));
			this.movementStartY = c.getInt(c.getColumnIndex("movement_start_y"));
			this.movementEndX = c.getInt(c.getColumnIndex("movement_end_x"));
			this.movementEndY = c.getInt(c.getColumnIndex("movement_end_y"));
			this.movementTime = c.getInt(c.getColumnIndex("movement_time"));
			this.movementAngle = c.getFloat(c.getColumnIndex("movement_angle"));
			this.multiplier = c.getFloat(c.getColumnIndex("multiplier"));
			this.MPUse = c.getInt(c.getColumnIndex("mp"));
			this.HPUse = c.getInt(c.getColumnIndex("hp"));
			this.EDUse = c.getInt(c.getColumnIndex("ed"));
			this.range = c.getInt(c.getColumnIndex("range"));
			
			this.effectType = c.getString(c.getColumnIndex("effect_type"));
			this.effectTrigger = c.getString(c.getColumnIndex("effect_trigger"));
			this.effectDuration = c.getInt(c.getColumnIndex("effect_duration"));
			this.effectValue = c.getInt(c.getColumnIndex("effect_value"));
			this.effectValuePercent = c.getInt(c.getColumnIndex("effect_value_percent"));
			this.effectName = c.getString(c.getColumnIndex("effect_name"));
			this.effectStart = c.getString(c.getColumnIndex("effect_start"));
			this.effectRequirement = c.getString(c.getColumnIndex("effect_requirement"));
			
			this.effectSTR = c.getInt(c.getColumnIndex("effect_str"));
			this.effectSTRPercent = c.getInt(c.getColumnIndex("effect_str_percent"));
			this.effectINT = c.getInt(c.getColumnIndex("effect_int"));
			this.effectINTPercent = c.getInt(c.getColumnIndex("effect_int_percent"));
			this.effectSPD = c.getInt(c.getColumnIndex("effect_spd"));
			this.effectSPDPercent = c.getInt(c.getColumnIndex("effect_spd_percent"));
			this.effectDEX = c.getInt(c.getColumnIndex("effect_dex"));
			this.effectDEXPercent = c.getInt(c.getColumnIndex("effect_dex_percent"));
			this.effectSTA = c.getInt(c.getColumnIndex("effect_sta"));
			this.effectSTAPercent = c.getInt(c.getColumnIndex("effect_sta_percent"));
			this.effectVIT = c.getInt(c.getColumnIndex("effect_vit"));
			this.effectVITPercent = c.getInt(c.getColumnIndex("effect_vit_percent"));
			
			this.effectATK = c.getInt(c.getColumnIndex("effect_atk"));
			this.effectATKPercent = c.getInt(c.getColumnIndex("effect_atk_percent"));
			this.effectMATK = c.getInt(c.getColumnIndex("effect_matk"));
			this.effectMATKPercent = c.getInt(c.getColumnIndex("effect_matk_percent"));
			this.effectDEF = c.getInt(c.getColumnIndex("effect_def"));
			this.effectDEFPercent = c.getInt(c.getColumnIndex("effect_def_percent"));
			this.effectMDEF = c.getInt(c.getColumnIndex("effect_mdef"));
			this.effectMDEFPercent = c.getInt(c.getColumnIndex("effect_mdef_percent"));
			this.effectACC = c.getInt(c.getColumnIndex("effect_acc"));
			this.effectACCPercent = c.getInt(c.getColumnIndex("effect_acc_percent"));
			this.effectEVA = c.getInt(c.getColumnIndex("effect_eva"));
			this.effectEVAPercent = c.getInt(c.getColumnIndex("effect_eva_percent"));
			this.effectHP = c.getInt(c.getColumnIndex("effect_hp"));
			this.effectHPPercent = c.getInt(c.getColumnIndex("effect_hp_percent"));
			this.effectMP = c.getInt(c.getColumnIndex("effect_mp"));
			this.effectMPPercent = c.getInt(c.getColumnIndex("effect_mp_percent"));
			this.effectED = c.getInt(c.getColumnIndex("effect_ed"));
			this.effectEDPercent = c.getInt(c.getColumnIndex("effect_ed_percent"));
			
			this.frame = c.getInt(c.getColumnIndex("frame"));
			this.soundPath = c.getString(c.getColumnIndex("sound"));
			
			// The aggressive and defensive columns are read only for source 1; for other sources
			// they are never requested from the cursor.
			if (source == 1) {
				this.aggresivePoint = c.getInt(c.getColumnIndex("aggresive_point"));
				this.defensivePoint = c.getInt(c.getColumnIndex("defensive_point"));
			}
		}
		
		// The cursor is closed before the helper that produced it.
		c.close();
		dbh.close();
	}
	
	public void setPosition(boolean position) {
		this.playerPosition = position;
	}
	
	public void setSkillListener(ISkillListener listener) {
		this.skillListener = listener;
	}
	
	/**
	 * The sprite is placed at 0,0 and hidden; animate later positions it and makes it visible. For
	 * the non-player side it is flipped horizontally, which pairs with the subtracted X offsets in
	 * calculateSpriteProperties.
	 */
	public void createSprite(TiledTextureRegion texture, boolean player) {
		this.sprite = new AnimatedSprite(0.00f, 0.00f, texture);
		this.sprite.setVisible(false);
		if (!player) this.sprite.setFlippedHorizontal(true);
		this.playerPosition = player;
	}
	
	/**
	 * Needs createSprite, setSkillListener and calculateSpriteProperties to have run first.
	 * Otherwise it throws on a null sprite or listener, or it animates from 0,0.
	 */
	public void animate() {
		// Removes any modifier left from an earlier run, so a repeated call does not stack a
		// second move on the sprite.
		this.sprite.clearEntityModifiers();
		this.sprite.setVisible(true);
		this.sprite.setPosition(this.startX, this.startY);
		
		// In-place branch: the sound plays right away, and the frames run once at 100 ms each. The
		// start callback fires synchronously after playback begins. On the last frame the listener
		// is told first and the sprite is hidden afterwards, so a listener that shows the sprite
		// again is undone here.
		if (this.startX == this.endX && this.startY == this.endY) {
			if (this.sound != null) this.sound.play();
			this.sprite.animate(100, false, new AnimatedSprite.IAnimationListener() {
				public void onAnimationEnd(AnimatedSprite pAnimatedSprite) {
					skillListener.onSkillAnimationEnd(Skill.this);
					sprite.setVisible(false);
				}
			});
			this.skillListener.onSkillAnimationStart(this);
		} else {
			// Moving branch: the sprite travels from start to end over a fixed 0.80 s while its
			// frames play once at 100 ms each. A 5-frame sprite finishes its frames after 500 ms
			// and holds the last frame for the remaining 300 ms. The sound plays on arrival, not
			// at the start.
			this.sprite.registerEntityModifier(new MoveModifier(0.80f, this.startX, this.endX, this.startY, this.endY, new IEntityModifier.IEntityModifierListener() {
				public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
					skillListener.onSkillAnimationStart(Skill.this);
				}
				
				public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
					if (sound != null) sound.play();
					// Here the sprite is hidden before the listener runs, the reverse of the
					// in-place branch. The listener therefore always sees it invisible.
					sprite.setVisible(false);
					skillListener.onSkillAnimationEnd(Skill.this);
				}
			}));
			this.sprite.animate(100, false);
		}
	}
	
	public AnimatedSprite getSprite() {
		return this.sprite;
	}
	
	public int getLevel() {
		return this.level;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getType() {
		return this.type;
	}
	
	public String getCode() {
		return this.code;
	}
	
	public String getMovementType() {
		return this.movementType;
	}
	
	public int getMovementStartX() {
		return this.movementStartX;
	}
	
	public int getMovementStartY() {
		return this.movementStartY;
	}
	
	public int getMovementEndX() {
		return this.movementEndX;
	}
	
	public int getMovementEndY() {
		return this.movementEndY;
	}
	
	public int getMovementTime() {
		return this.movementTime;
	}
	
	public float getMovementAngle() {
		return this.movementAngle;
	}
	
	public float getMultiplier() {
		return this.multiplier;
	}
	
	public int getMPUse() {
		return this.MPUse;
	}
	
	public int getHPUse() {
		return this.HPUse;
	}
	
	public int getEDUse() {
		return this.EDUse;
	}
	
	public int getRange() {
		return this.range;
	}
	
	public String getEffectType() {
		return this.effectType;
	}
	
	public String getEffectTrigger() {
		return this.effectTrigger;
	}
	
	public int getEffectDuration() {
		return this.effectDuration;
	}
	
	public int getEffectValue() {
		return this.effectValue;
	}
	
	public float getEffectValuePercent() {
		return this.effectValuePercent;
	}
	
	public String getEffectName() {
		return this.effectName;
	}
	
	public String getEffectStart() {
		return this.effectStart;
	}
	
	public String getEffectRequirement() {
		return this.effectRequirement;
	}
	
	public int getEffectSTR() {
		return this.effectSTR;
	}
	
	public float getEffectSTRPercent() {
		return this.effectSTRPercent;
	}
	
	public int getEffectINT() {
		return this.effectINT;
	}
	
	public float getEffectINTPercent() {
		return this.effectINTPercent;
	}
	
	public int getEffectSPD() {
		return this.effectSPD;
	}
	
	public float getEffectSPDPercent() {
		return this.effectSPDPercent;
	}
	
	public int getEffectDEX() {
		return this.effectDEX;
	}
	
	public float getEffectDEXPercent() {
		return this.effectDEXPercent;
	}
	
	public int getEffectSTA() {
		return this.effectSTA;
	}
	
	public float getEffectSTAPercent() {
		return this.effectSTAPercent;
	}
	
	public int getEffectVIT() {
		return this.effectVIT;
	}
	
	public float getEffectVITPercent() {
		return this.effectVITPercent;
	}
	
	public int getEffectATK() {
		return this.effectATK;
	}
	
	public float getEffectATKPercent() {
		return this.effectATKPercent;
	}
	
	public int getEffectMATK() {
		return this.effectMATK;
	}
	
	public float getEffectMATKPercent() {
		return this.effectMATKPercent;
	}
	
	public int getEffectDEF() {
		return this.effectDEF;
	}
	
	public float getEffectDEFPercent() {
		return this.effectDEFPercent;
	}
	
	public int getEffectMDEF() {
		return this.effectMDEF;
	}
	
	public float getEffectMDEFPercent() {
		return this.effectMDEFPercent;
	}
	
	public int getEffectACC() {
		return this.effectACC;
	}
	
	public float getEffectACCPercent() {
		return this.effectACCPercent;
	}
	
	public int getEffectEVA() {
		return this.effectEVA;
	}
	
	public float getEffectEVAPercent() {
		return this.effectEVAPercent;
	}
	
	public int getEffectHP() {
		return this.effectHP;
	}
	
	public float getEffectHPPercent() {
		return this.effectHPPercent;
	}
	
	public int getEffectMP() {
		return this.effectMP;
	}
	
	public float getEffectMPPercent() {
		return this.effectMPPercent;
	}
	
	public int getEffectED() {
		return this.effectED;
	}
	
	public float getEffectEDPercent() {
		return this.effectEDPercent;
	}
	
	public String getElementName() {
		return this.elementName;
	}
	
	public String getElementIcon() {
		return this.elementIcon;
	}
	
	public String getSpritePath() {
		return this.spritePath;
	}
	
	public int getFrame() {
		return this.frame;
	}
	
	public int getEndX() {
		return this.endX;
	}
	
	/**
	 * Overrides the computed end X. It only lasts if called after calculateSpriteProperties, which
	 * would otherwise overwrite it. Setting it equal to startX, with matching Y values, makes
	 * animate take the in-place branch.
	 */
	public void setEndX(int endX) {
		this.endX = endX;
	}
	
	public String getMovementStart() {
		return this.movementStart;
	}
	
	public String getMovementEnd() {
		return this.movementEnd;
	}
	
	public String getSoundPath() {
		return this.soundPath;
	}
	
	/**
	 * Scales the given sound's volume to 35% of its current value on every call, so repeated calls
	 * compound: 1.0 becomes 0.35, then 0.1225. A null argument throws here.
	 */
	public void setSound(Sound sound) {
		this.sound = sound;
		this.sound.setVolume(this.sound.getVolume() * 0.35f);
	}
	
	public int getAggresivePoint() {
		return this.aggresivePoint;
	}
	
	public int getDefensivePoint() {
		return this.defensivePoint;
	}
	
	/**
	 * Rectangle of the player sprite; it backs every SELF_* anchor in calculateSpriteProperties.
	 */
	public void setPlayerSpriteProperties(int x, int y, int width, int height) {
		this.playerX = x;
		this.playerY = y;
		this.playerWidth = width;
		this.playerHeight = height;
	}
	
	/**
	 * Rectangle of the enemy sprite; it backs every ENEMY_* anchor in calculateSpriteProperties.
	 */
	public void setEnemySpriteProperties(int x, int y, int width, int height) {
		this.enemyX = x;
		this.enemyY = y;
		this.enemyWidth = width;
		this.enemyHeight = height;
	}
	
	/**
	 * Resolves start and end separately from the anchor names. TL uses the rectangle's top-left
	 * corner. Right and bottom anchors subtract the skill sprite's width or height, so the
	 * sprite's own right or bottom edge lines up with the rectangle's edge. Needs a created sprite
	 * and non-null movementStart and movementEnd, or it throws.
	 */
	public void calculateSpriteProperties() {
		if (this.playerPosition) {
			// Player side: X offsets are added. With enemyX 300, enemyWidth 120, sprite width 64
			// and movementStartX 10, ENEMY_TR gives startX = 300 + 120 - 64 + 10 = 366.
			if (this.movementStart.equals("ENEMY_TL")) {
				this.startX = this.enemyX + this.movementStartX;
				this.startY = this.enemyY + this.movementStartY;
			} else if (this.movementStart.equals("ENEMY_BL")) {
				this.startX = this.enemyX + this.movementStartX;
				this.startY = this.enemyY + this.enemyHeight - (int) this.sprite.getHeight() + this.movementStartY;
			} else if (this.movementStart.equals("ENEMY_TR")) {
				this.startX = this.enemyX + this.enemyWidth - (int) this.sprite.getWidth() + this.movementStartX;
				this.startY = this.enemyY + this.movementStartY;
			} else if (this.movementStart.equals("ENEMY_BR")) {
				this.startX = this.enemyX + this.enemyWidth - (int) this.sprite.getWidth() + this.movementStartX;
				this.startY = this.enemyY + this.enemyHeight - (int) this.sprite.getHeight() + this.movementStartY;
			} else if (this.movementStart.equals("SELF_TL")) {
				this.startX = this.playerX + this.movementStartX;
				this.startY = this.playerY + this.movementStartY;
			} else if (this.movementStart.equals("SELF_BL")) {
				this.startX = this.playerX + this.movementStartX;
				this.startY = this.playerY + this.playerHeight - (int) this.sprite.getHeight() + this.movementStartY;
			} else if (this.movementStart.equals("SELF_TR")) {
				this.startX = this.playerX + this.playerWidth - (int) this.sprite.getWidth() + this.movementStartX;
				this.startY = this.playerY + this.movementStartY;
			} else if (this.movementStart.equals("SELF_BR")) {
				this.startX = this.playerX + this.playerWidth - (int) this.sprite.getWidth() + this.movementStartX;
				this.startY = this.playerY + this.playerHeight - (int) this.sprite.getHeight() + this.movementStartY;
			}
			
			// The end point uses the same eight anchors and the same corner rules as the start,
			// but with the movementEnd offsets.
			if (this.movementEnd.equals("ENEMY_TL")) {
				this.endX = this.enemyX + this.movementEndX;
				this.endY = this.enemyY + this.movementEndY;
			} else if (this.movementEnd.equals("ENEMY_BL")) {
				this.endX = this.enemyX + this.movementEndX;
				this.endY = this.enemyY + this.enemyHeight - (int) this.sprite.getHeight() + this.movementEndY;
			} else if (this.movementEnd.equals("ENEMY_TR")) {
				this.endX = this.enemyX + this.enemyWidth - (int) this.sprite.getWidth() + this.movementEndX;
				this.endY = this.enemyY + this.movementEndY;
			} else if (this.movementEnd.equals("ENEMY_BR")) {
				this.endX = this.enemyX + this.enemyWidth - (int) this.sprite.getWidth() + this.movementEndX;
				this.endY = this.enemyY + this.enemyHeight - (int) this.sprite.getHeight() + this.movementEndY;
			} else if (this.movementEnd.equals("SELF_TL")) {
				this.endX = this.playerX + this.movementEndX;
				this.endY = this.playerY + this.movementEndY;
			} else if (this.movementEnd.equals("SELF_BL")) {
				this.endX = this.playerX + this.movementEndX;
				this.endY = this.playerY + this.playerHeight - (int) this.sprite.getHeight() + this.movementEndY;
			} else if (this.movementEnd.equals("SELF_TR")) {
				this.endX = this.playerX + this.playerWidth - (int) this.sprite.getWidth() + this.movementEndX;
				this.endY = this.playerY + this.movementEndY;
			} else if (this.movementEnd.equals("SELF_BR")) {
				this.endX = this.playerX + this.playerWidth - (int) this.sprite.getWidth() + this.movementEndX;
				this.endY = this.playerY + this.playerHeight - (int) this.sprite.getHeight() + this.movementEndY;
			}
		} else {
			// Non-player side: X offsets are subtracted so movement mirrors the flipped sprite,
			// while Y offsets are still added. The same ENEMY_TR example gives startX = 300 + 120
			// - 64 - 10 = 346.
			if (this.movementStart.equals("ENEMY_TL")) {
				this.startX = this.enemyX - this.movementStartX;
				this.startY = this.enemyY + this.movementStartY;
			} else if (this.movementStart.equals("ENEMY_BL")) {
				this.startX = this.enemyX - this.movementStartX;
				this.startY = this.enemyY + this.enemyHeight - (int) this.sprite.getHeight() + this.movementStartY;
			} else if (this.movementStart.equals("ENEMY_TR")) {
				this.startX = this.enemyX + this.enemyWidth - (int) this.sprite.getWidth() - this.movementStartX;
				this.startY = this.enemyY + this.movementStartY;
			} else if (this.movementStart.equals("ENEMY_BR")) {
				this.startX = this.enemyX + this.enemyWidth - (int) this.sprite.getWidth() - this.movementStartX;
				this.startY = this.enemyY + this.enemyHeight - (int) this.sprite.getHeight() + this.movementStartY;
			} else if (this.movementStart.equals("SELF_TL")) {
				this.startX = this.playerX - this.movementStartX;
				this.startY = this.playerY + this.movementStartY;
			} else if (this.movementStart.equals("SELF_BL")) {
				this.startX = this.playerX - this.movementStartX;
				this.startY = this.playerY + this.playerHeight - (int) this.sprite.getHeight() + this.movementStartY;
			} else if (this.movementStart.equals("SELF_TR")) {
				this.startX = this.playerX + this.playerWidth - (int) this.sprite.getWidth() - this.movementStartX;
				this.startY = this.playerY + this.movementStartY;
			} else if (this.movementStart.equals("SELF_BR")) {
				this.startX = this.playerX + this.playerWidth - (int) this.sprite.getWidth() - this.movementStartX;
				this.startY = this.playerY + this.playerHeight - (int) this.sprite.getHeight() + this.movementStartY;
			}
			
			// The end point mirrors its X offset in the same way as the start point above. With
			// enemyX 300 and movementEndX 20, ENEMY_TL gives endX = 280, whereas the player side
			// would give 320.
			if (this.movementEnd.equals("ENEMY_TL")) {
				this.endX = this.enemyX - this.movementEndX;
				this.endY = this.enemyY + this.movementEndY;
			} else if (this.movementEnd.equals("ENEMY_BL")) {
				this.endX = this.enemyX - this.movementEndX;
				this.endY = this.enemyY + this.enemyHeight - (int) this.sprite.getHeight() + this.movementEndY;
			} else if (this.movementEnd.equals("ENEMY_TR")) {
				this.endX = this.enemyX + this.enemyWidth - (int) this.sprite.getWidth() - this.movementEndX;
				this.endY = this.enemyY + this.movementEndY;
			} else if (this.movementEnd.equals("ENEMY_BR")) {
				this.endX = this.enemyX + this.enemyWidth - (int) this.sprite.getWidth() - this.movementEndX;
				this.endY = this.enemyY + this.enemyHeight - (int) this.sprite.getHeight() + this.movementEndY;
			} else if (this.movementEnd.equals("SELF_TL")) {
				this.endX = this.playerX - this.movementEndX;
				this.endY = this.playerY + this.movementEndY;
			} else if (this.movementEnd.equals("SELF_BL")) {
				this.endX = this.playerX - this.movementEndX;
				this.endY = this.playerY + this.playerHeight - (int) this.sprite.getHeight() + this.movementEndY;
			} else if (this.movementEnd.equals("SELF_TR")) {
				this.endX = this.playerX + this.playerWidth - (int) this.sprite.getWidth() - this.movementEndX;
				this.endY = this.playerY + this.movementEndY;
			} else if (this.movementEnd.equals("SELF_BR")) {
				this.endX = this.playerX + this.playerWidth - (int) this.sprite.getWidth() - this.movementEndX;
				this.endY = this.playerY + this.playerHeight - (int) this.sprite.getHeight() + this.movementEndY;
			}
		}
	}
}
