/*
 * Models one combatant in a two-sided battle. updateSubStats derives its stats, and the create
 * methods build its sprites, icon, status bars and texts. A turn runs calculateSkillDamage (or
 * getSkill) to pick lastSkill and roll lastSkillDamage, then animateLastSkill to play it. As the
 * ISkillListener of each skill added through addSkill, it receives the skill's animation
 * callbacks; there it subtracts lastSkillDamage from the enemy, puts the enemy in a hit stance and
 * shows the number. Stance changes chain through engine modifier and animation callbacks until the
 * attacker settles in idle, tired or level-up and reports to its IMonsterListener. Call
 * createSprite before createEffectSprite, createDamageText and setStance, createStatusBar before
 * any setCurrentHP, setCurrentMP or setCurrentED, and setEnemy and setMonsterListener before a
 * skill is animated.
 */
package com.dalmedex.mopomon.component;

import android.content.Context;

import java.util.HashMap;
import java.util.Random;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.DelayModifier;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.MoveXModifier;
import org.anddev.andengine.entity.modifier.MoveYModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.primitive.Rectangle;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.entity.sprite.Sprite;
import org.anddev.andengine.entity.text.ChangeableText;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.HorizontalAlign;
import org.anddev.andengine.util.modifier.IModifier;

public class Monster implements ISkillListener {
	/**
	 * Stance values are both row indices into the sprite sheet (startFrame = stance *
	 * framePerLine) and indices into frameCount, sound and soundPath, which have 8 slots;
	 * STANCE_RUN_BACK (8) is remapped to STANCE_RUN in setStance before any of these lookups.
	 */
	public static final int STANCE_IDLE = 0;
	public static final int STANCE_CASTING = 1;
	public static final int STANCE_RUN = 2;
	public static final int STANCE_LIGHT_HIT = 3;
	public static final int STANCE_HEAVY_HIT = 4;
	public static final int STANCE_LOSE = 5;
	public static final int STANCE_TIRED = 6;
	public static final int STANCE_LEVEL_UP = 7;
	public static final int STANCE_RUN_BACK = 8;
	/**
	 * The position flag is also passed straight to setFlippedHorizontal while running back, so its
	 * boolean value matters, not just its name.
	 */
	public static final boolean POSITION_LEFT = true;
	public static final boolean POSITION_RIGHT = false;
	
	/*******CONFIG ATTRIBUTE*******/
	// required config
	protected int id;	// unique monster's id
	protected int playerId;
	protected Context context;
	protected boolean position;
	protected int level = 1;
	protected int evolutionLevel = 1;
	protected int stance = STANCE_IDLE;
	/**
	 * Zero marks a miss: onSkillAnimationStart shows "miss" unless this is above 0, and
	 * calculateSkillDamage never stores 0 for a hit because hits are floored at 1.
	 */
	protected int lastSkillDamage = 0;
	/**
	 * Scales how much of the enemy's flat defense is subtracted in calculateSkillDamage; at the
	 * default 1 the full defense is subtracted.
	 */
	protected float multiplierElement = 1;
	protected Random random = new Random();
	/**
	 * Set by calculateSkillDamage and getSkill; setStance callbacks, animateLastSkill and the
	 * hasEnough checks all read it, so one of those two must run first.
	 */
	protected Skill lastSkill;
	protected IMonsterListener monsterListener;
	protected Monster enemy;
	// optional config
	protected String name = "";
	protected int baseHP, baseMP, baseED;
	protected int speed, strength, stamina, dexterity, vitality, intelligence;
	protected int strengthItem = 0, speedItem = 0, staminaItem = 0, dexterityItem = 0, vitalityItem = 0, intelligenceItem = 0;
	protected int strengthBonus, speedBonus, staminaBonus, dexterityBonus, vitalityBonus, intelligenceBonus;
	/**
	 * Filled only by updateSubStats as base + bonus + item.
	 */
	protected int strengthSum, speedSum, staminaSum, dexteritySum, vitalitySum, intelligenceSum;
	protected int physicalAttack, magicAttack, flee, accuracy, defense, magicDefense;
	/**
	 * A percentage, e.g. 11.2 removes 11.2% of the raw damage before flat defense is subtracted.
	 */
	protected float defensePercent;
	protected int maxHP, maxMP, maxED;
	protected int currentHP, currentMP, currentED;
	/**
	 * Final factors applied to maxHP and maxMP in updateSubStats.
	 */
	protected float multiplierHP = 1, multiplierMP = 1;
	/**
	 * Number of frames in each stance's sheet row; the constructor sets every entry to 1, which
	 * gives a single still frame.
	 */
	protected int[] frameCount = new int[8];	// only available if stance using animate()
	protected Sound sound[] = new Sound[8];
	protected String soundPath[] = new String[8];
	// required .png
	protected int frameWidth;	// width per frame in sprite
	protected String iconPath, spritePath;
	protected BitmapTextureAtlas textureAtlas;
	protected int cameraWidth, cameraHeight;
	/**
	 * Tiles per sheet row, computed in createSprite; setStance needs it to find a stance's first
	 * frame.
	 */
	protected int framePerLine;
	
	/*******SPRITE ATTRIBUTE*******/
	// position
	protected int x, y;
	protected Sprite icon, statusFrame;
	// sprite
	protected AnimatedSprite sprite;
	protected AnimatedSprite castingSprite;
	protected AnimatedSprite lightAtkSprite;
	protected AnimatedSprite heavyAtkSprite;
	protected ChangeableText nameText, hpText, mpText, edText, damageText;
	protected HashMap<String, Skill> skillMap;
	
	// health point bar
	protected Rectangle hpBar;
	protected Rectangle mpBar;
	protected Rectangle edBar;
	protected Rectangle barWidth;
	
	public Monster() {
		// set frame count for each stance (1 = no animation)
		frameCount[STANCE_HEAVY_HIT] = frameCount[STANCE_LIGHT_HIT] = frameCount[STANCE_LEVEL_UP] = frameCount[STANCE_TIRED] = frameCount[STANCE_LOSE] =
				frameCount[STANCE_RUN] = 
				frameCount[STANCE_CASTING] = 
				frameCount[STANCE_IDLE] = 1;
		// set sound[] for each stance
		sound[STANCE_HEAVY_HIT] = sound[STANCE_LIGHT_HIT] = sound[STANCE_LEVEL_UP] = sound[STANCE_TIRED] = sound[STANCE_LOSE] =
				sound[STANCE_RUN] = 
				sound[STANCE_CASTING] = 
				sound[STANCE_IDLE] = null;
		soundPath[STANCE_HEAVY_HIT] = soundPath[STANCE_LIGHT_HIT] = soundPath[STANCE_LEVEL_UP] = soundPath[STANCE_TIRED] = soundPath[STANCE_LOSE] =
				soundPath[STANCE_RUN] =
				soundPath[STANCE_CASTING] =
				soundPath[STANCE_IDLE] = "";
		// Filled by addSkill; keys are whatever the caller chose, and a repeated key replaces the
		// earlier skill.
		skillMap = new HashMap<String, Skill>();
	}
	
	// iStance: 0 = idle, 1 = casting, 2 = run, 3 = light hit, 4 = heavy hit
	public void setStance(int iStance, int loopCount) {
		// The original stance is stored before remapping, so the movement switch below can still
		// tell RUN_BACK from RUN while frames and sound use the RUN row.
		this.stance = iStance;
		// run back reuses the run frames and sound
		if (iStance == Monster.STANCE_RUN_BACK)
			iStance = Monster.STANCE_RUN;
		// Example: framePerLine 4 and STANCE_HEAVY_HIT (4) start at frame 16 and, with frameCount
		// 3, play frames 16 to 18.
		final int startFrame = iStance * framePerLine;
		// Every frame of every stance lasts 125 ms.
		long frameDuration[] = new long[frameCount[iStance]];
		for (int i = 0; i < frameCount[iStance]; i++)
			frameDuration[i] = 125;
		
		// Stances without an assigned Sound play silently; all slots start null.
		if (sound[iStance] != null)
			sound[iStance].play();
		
		// handle first animate frame
		switch (stance) {
		// The run skill slides the sprite from home x to the skill's end x in 1.25 s; clearing
		// modifiers first keeps an older move from competing with this one.
		case Monster.STANCE_RUN:
			sprite.clearEntityModifiers();
			sprite.registerEntityModifier(
					new MoveXModifier(1.25f, x, lastSkill.getEndX(), 
						new IEntityModifier.IEntityModifierListener() {
						@Override
						public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}
						
						@Override
						public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
							// Costs are paid only when the run arrives, and the setters clamp each
							// pool at 0.
							setCurrentHP(getCurrentHP() - lastSkill.getHPUse());
							setCurrentMP(getCurrentMP() - lastSkill.getMPUse());
							setCurrentED(getCurrentED() - lastSkill.getEDUse());
							
							lastSkill.animate();
							// The monster sprite is hidden while the skill's own animation plays;
							// onSkillAnimationEnd makes it visible again.
							sprite.setVisible(false);
						}
					})
				);
			break;
		// Slides from wherever the sprite now is back to home x, facing home during the move.
		case Monster.STANCE_RUN_BACK:
			// createSprite flips only right-side sprites, so passing position makes a left monster
			// face left and a right monster face right while returning; the finish callback
			// restores the normal facing with !position.
			sprite.setFlippedHorizontal(position);
			sprite.clearEntityModifiers();
			sprite.registerEntityModifier(
					new MoveXModifier(1.25f, sprite.getX(), x, 
						new IEntityModifier.IEntityModifierListener() {
						@Override
						public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}
						
						@Override
						public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
							sprite.setFlippedHorizontal(!position);
							
							// Exact 0 is the win test; setCurrentHP clamps negative results to 0,
							// so overkill still counts. The listener gets 2 for a win and 1
							// otherwise.
							if (enemy.getCurrentHP() == 0) {
								setStance(Monster.STANCE_LEVEL_UP, 0);
								monsterListener.onMonsterAnimationEnd(Monster.this, 2);
							} else {
								// Float division sets the tired threshold: with maxED 100, 19 ED
								// gives 0.19 and the tired stance, while 20 ED stays idle.
								if ((float) currentED / maxED < 0.2f)
									setStance(Monster.STANCE_TIRED, 0);
								else
									setStance(Monster.STANCE_IDLE, 0);
								monsterListener.onMonsterAnimationEnd(Monster.this, 1);
							}
						}
					})
				);
			break;
		}
		
		// handle general animate frame
		if (loopCount > 0) {
			// A positive loopCount plays a finite animation with follow-up; 0 falls to the
			// continuous loop at the end.
			switch (iStance) {
			case Monster.STANCE_CASTING:
				// Effect sprites are kept out of updates while hidden and switched back in only
				// for their animation.
				castingSprite.setIgnoreUpdate(false);
				castingSprite.setVisible(true);
				
				// The cast effect plays at 50 ms per frame with no extra loops while the monster's
				// own cast row loops continuously underneath.
				castingSprite.animate(50, 0, 
						new AnimatedSprite.IAnimationListener() {
							@Override
							public void onAnimationEnd(AnimatedSprite pAnimatedSprite) {
								// Re-checking the stance means that if the monster left the
								// casting stance before the effect ended, no costs are paid and
								// the skill is not started.
								switch (stance) {
								case Monster.STANCE_CASTING:
									// Cast skills pay HP, MP and ED only when the cast effect
									// finishes, then start the skill animation.
									setCurrentHP(getCurrentHP() - lastSkill.getHPUse());
									setCurrentMP(getCurrentMP() - lastSkill.getMPUse());
									setCurrentED(getCurrentED() - lastSkill.getEDUse());
									
									lastSkill.animate();
									
									if ((float) currentED / maxED < 0.2f)
										setStance(Monster.STANCE_TIRED, 0);
									else
										setStance(Monster.STANCE_IDLE, 0);
									
									// Hidden again and removed from updates until the next cast.
									castingSprite.setVisible(false);
									castingSprite.setIgnoreUpdate(true);
									break;
								}
							}
				});
				sprite.animate(frameDuration, startFrame, frameCount[iStance] + startFrame - 1, true);
				break;
			// Lose and level-up play their row once with no follow-up stance.
			case Monster.STANCE_LOSE:
			case Monster.STANCE_LEVEL_UP:
				sprite.animate(frameDuration, startFrame, frameCount[iStance] + startFrame - 1, false);
				break;
			default:
				// The engine receives loopCount - 1 repeats, so the usual call with 1 passes 0.
				sprite.animate(frameDuration, startFrame, frameCount[iStance] + startFrame - 1, loopCount - 1,
						new AnimatedSprite.IAnimationListener() {
							@Override
							public void onAnimationEnd(AnimatedSprite animatedSprite) {
								// Only hit stances chain on: 0 HP or less leads to lose, otherwise
								// ED below 20% of max gives tired, else idle.
								switch (stance) {
								case Monster.STANCE_HEAVY_HIT:
								case Monster.STANCE_LIGHT_HIT:
									if (currentHP <= 0)
										setStance(Monster.STANCE_LOSE, 1);
									else if ((float) currentED / maxED < 0.2f)
										setStance(Monster.STANCE_TIRED, 0);
									else
										setStance(Monster.STANCE_IDLE, 0);
									break;
								}
							}
						});
				// Heavy and light hits also overlay their own effect animation at 100 ms per
				// frame, hidden once it ends.
				if (iStance == Monster.STANCE_HEAVY_HIT) {
					heavyAtkSprite.setIgnoreUpdate(false);
					heavyAtkSprite.setVisible(true);

					heavyAtkSprite.animate(100, 0, new AnimatedSprite.IAnimationListener() {
						@Override
						public void onAnimationEnd(AnimatedSprite pAnimatedSprite) {
							heavyAtkSprite.setVisible(false);
							heavyAtkSprite.setIgnoreUpdate(true);
						}
					});
				} else if (iStance == Monster.STANCE_LIGHT_HIT) {
					lightAtkSprite.setIgnoreUpdate(false);
					lightAtkSprite.setVisible(true);

					lightAtkSprite.animate(100, 0, new AnimatedSprite.IAnimationListener() {
						@Override
						public void onAnimationEnd(AnimatedSprite pAnimatedSprite) {
							lightAtkSprite.setVisible(false);
							lightAtkSprite.setIgnoreUpdate(true);
						}
					});
				}
				break;
			}
		} else {
			// loopCount 0 loops the stance row indefinitely; idle, tired, run and run back use
			// this.
			sprite.animate(frameDuration, startFrame, frameCount[iStance] + startFrame - 1, true);
		}
	}
	
	public void setEnemy(Monster m) {
		this.enemy = m;
	}
	
	/**
	 * Rebuilds every derived stat from the current base, bonus and item values and refills HP, MP
	 * and ED to their new maxima. It updates neither bars nor texts, so createStatusBar should
	 * come after it.
	 */
	protected void updateSubStats() {
		// add stats
		strengthSum =  strength + strengthBonus + strengthItem;
		// Divisions of int sums below are integer divisions, so e.g. strengthSum 25 gives 25 +
		// (25/10)² = 25 + 4 = 29 physical attack, and 9 adds nothing.
		speedSum = speed + speedBonus + speedItem;
		staminaSum = stamina + staminaBonus + staminaItem;
		dexteritySum = dexterity + dexterityBonus + dexterityItem;
		intelligenceSum = intelligence + intelligenceBonus + intelligenceItem;
		vitalitySum = vitality + vitalityBonus + vitalityItem;

		// physical attack
		physicalAttack = (int) (strengthSum + Math.pow(strengthSum/10,2));
		
		// magic attack
		magicAttack = (int) (intelligenceSum + Math.pow(intelligenceSum/7, 2));
		
		// flee
		flee = (int) (speedSum*0.75f);
		
		// accuracy
		accuracy = (int)(dexteritySum*1+speedSum*0.3f);
		
		// defense
		defense = (int) (vitalitySum + Math.pow(vitalitySum,2)/256);
		// vitalitySum 16 gives defense 16 + 256/256 = 17 and defensePercent 11.2.
		defensePercent = vitalitySum*7f/10f;
		
		// magic defense
		magicDefense = (int) (intelligenceSum + Math.pow(intelligenceSum/10, 2)/100);
		
		// hp, mp, ed
		maxHP = (int) (((baseHP + (Math.pow(vitalitySum, 2) + vitalitySum)) / 2 + 60*level) * multiplierHP);
		// Example: baseHP 100, vitalitySum 16, level 1 give (100 + 256 + 16)/2 + 60 = 246 HP.
		currentHP = maxHP;
		
		// Example: baseMP 50, intelligenceSum 21 give 50 + 3² + 21 = 80 MP.
		maxMP = (int) ((baseMP + Math.pow(intelligenceSum/7, 2) + intelligenceSum) * multiplierMP);
		currentMP = maxMP;
		
		// Example: baseED 50, staminaSum 10 give 100 ED.
		maxED = baseED + staminaSum*5;
		currentED = maxED;
	}
	
	/**
	 * Places the sprite so its feet rest at 90% of the screen height, 1/20 of the width from the
	 * chosen edge, and stores that as home x, y.
	 */
	public void createSprite(int cw, int ch, boolean position, TiledTextureRegion texture) {
		this.position = position;
		if (position == Monster.POSITION_LEFT) {
			// Multiplying before dividing in int arithmetic: cw 800 gives x 40.
			x = cw * 1/20;
			y = ch * 9/10-texture.getTileHeight();
		} else {
			// With cw 800 and a 128-wide tile, a right sprite starts at 760 - 128 = 632.
			x = cw * 19/20 - texture.getTileWidth();
			y = ch * 9/10-texture.getTileHeight(); 
		}
		sprite = new AnimatedSprite(x, y, texture);
		// Example: a 512-wide texture of 128-wide tiles gives 4 frames per row.
		framePerLine = texture.getWidth() / texture.getTileWidth();
		if (position == Monster.POSITION_RIGHT) {
			// Right-side monsters are mirrored to face the left side.
			sprite.setFlippedHorizontal(true);
		}
	}
	
	/**
	 * The local x and y shadow the home position fields, which stay untouched.
	 */
	public void createIconSprite(int cw, int ch, boolean position, TextureRegion texture) {
		float x, y;
		if (position == Monster.POSITION_LEFT) {
			// Left icons sit 1/60 of the width from the left edge, 5 px from the top.
			x = cw * 1/60;
			y = 5f;
		} else {
			x = cw * 59/60 - texture.getWidth();
			y = 5;
		}
		
		icon = new Sprite(x, y, texture);
		// make icon small sprite
		icon.setScaleCenter(0, 0);
		// Scaling about the top-left corner keeps the left icon anchored at its position.
		icon.setScale(0.7f);
		if (position == Monster.POSITION_RIGHT) {
			// The right icon is re-placed using its scaled width so its right edge lands at 59/60
			// of cw; with cw 600 and a 100-wide texture, x becomes 590 - 70 = 520.
			x = cw * 59/60 - icon.getWidthScaled();
		}
		icon.setPosition(x, y);
	}
	
	/**
	 * Local x and y shadow the fields. Bar and text offsets are fixed pixel amounts inside the
	 * frame texture, with a different left inset per side because the right frame is mirrored.
	 */
	public void createStatusBar(int cw, int ch, boolean position, TextureRegion texture, Font font) {
		float x, y;
		if (position == Monster.POSITION_LEFT) {
			x = cw * 1/20;
			y = ch * 1/20;
		} else {
			x = cw * 19/20 - texture.getWidth();
			y = ch * 1/20;
		}
		
		// frame
		statusFrame = new Sprite(x, y, texture);
		// The frame is drawn at 80% opacity.
		statusFrame.setAlpha(0.8f);
		
		// HP
		hpBar = new Rectangle((position == Monster.POSITION_LEFT) ? 60+x : 9+x, 9+y, 232f, 20f);
		// Both HP and MP bars are 232 px wide at full scale; setCurrentHP and setCurrentMP change
		// only their x scale.
		hpBar.setColor(1f, 0.16470588235294117647058823529412f, 0f);
		
		// MP
		mpBar = new Rectangle((position == Monster.POSITION_LEFT) ? 60+x : 9+x, y+33, 232f, 8f);
		mpBar.setColor(0f, 0.7176470588235294117647058823529f, 1f);

		// ED
		edBar = new Rectangle(20f, ch - 30, cw - 40, 10f);
		// The ED bar spans the whole screen width minus 20 px margins, 30 px above the bottom, and
		// empties toward the left.
		edBar.setColor(0.20392156862745098039215686274510f, 0.85882352941176470588235294117647f, 0.039215686274509803921568627450980f);
		edBar.setAlpha(0.5f);
		edBar.setScaleCenterX(0);
		
		// text
		hpText = new ChangeableText((position == Monster.POSITION_LEFT) ? 62+x : 11+x, y+11, font, "", HorizontalAlign.LEFT, 13);
		// The last ChangeableText argument is its character capacity; 13 fits "99999 | 99999".
		hpText.setText(new StringBuilder(String.valueOf(currentHP)).append(" | ").append(maxHP).toString());
		mpText = new ChangeableText((position == Monster.POSITION_LEFT) ? 62+x : 11+x, y+35, font, "", HorizontalAlign.LEFT, 13);
		mpText.setText(new StringBuilder(String.valueOf(currentMP)).append(" | ").append(maxMP).toString());
		// Capacity 11 fits "9999 | 9999".
		edText = new ChangeableText(23f, ch - 30, font, "", HorizontalAlign.LEFT, 11);
		edText.setText(new StringBuilder(String.valueOf(currentED)).append(" | ").append(maxED).toString());
		nameText = new ChangeableText((position == Monster.POSITION_LEFT) ? 62+x : 11+x, y + texture.getHeight() + 2, font, "", HorizontalAlign.LEFT, 32);
		nameText.setText(name);
		
		if (position == Monster.POSITION_LEFT) {
			// A scale center at x 0 makes the left bars shrink toward their left end.
			hpBar.setScaleCenterX(0);
			mpBar.setScaleCenterX(0);
		} else {
			// A scale center at 232 keeps the right end fixed, mirroring the left bars.
			hpBar.setScaleCenterX(232f);
			mpBar.setScaleCenterX(232f);
			
			statusFrame.setFlippedHorizontal(true);
		}
	}
	
	public void createDamageText(Font font) {
		// Requires createSprite first; the start position is overwritten on each showDamageText,
		// and capacity 6 fits "miss" or up to six digits.
		damageText = new ChangeableText((sprite.getX() + sprite.getWidth())/2, sprite.getY() - 30, font, "", HorizontalAlign.CENTER, 6);
		damageText.setVisible(false);
	}
	
	public void createEffectSprite(TiledTextureRegion ttrCast, TiledTextureRegion ttrLightAtk, TiledTextureRegion ttrHeavyAtk) {
		// Does nothing without a monster sprite, so createSprite must come first.
		if (sprite != null) {
			// effect sprites, centered on the monster sprite
			castingSprite = new AnimatedSprite(sprite.getX() - (ttrCast.getTileWidth()-sprite.getWidth())/2, 
											   sprite.getY() - (ttrCast.getTileHeight()-sprite.getHeight())/2 + 20, 
											   ttrCast);
			
			// Centering subtracts half the size difference: sprite x 40, width 128 and a 192-wide
			// effect tile give 40 - 32 = 8. The cast effect alone is shifted 20 px down.
			lightAtkSprite = new AnimatedSprite(sprite.getX() - (ttrLightAtk.getTileWidth()-sprite.getWidth())/2, 
											   sprite.getY() - (ttrLightAtk.getTileHeight()-sprite.getHeight())/2, 
											   ttrLightAtk);
			
			heavyAtkSprite = new AnimatedSprite(sprite.getX() - (ttrHeavyAtk.getTileWidth()-sprite.getWidth())/2, 
											   sprite.getY() - (ttrHeavyAtk.getTileHeight()-sprite.getHeight())/2, 
											   ttrHeavyAtk);
			
			// Effects stay hidden until setStance shows them.
			castingSprite.setVisible(false);
			lightAtkSprite.setVisible(false);
			heavyAtkSprite.setVisible(false);
		}
	}
	
	// manage skill
	public void addSkill(String key, Skill skill) {
		// Registering this monster as the listener routes the skill's animation start and end back
		// to onSkillAnimationStart and onSkillAnimationEnd here.
		skill.setSkillListener(this);
		skillMap.put(key, skill);
	}
	
	/**
	 * Selects the skill as lastSkill, rolls hit or miss and stores the damage in lastSkillDamage,
	 * which the skill callbacks later apply to the enemy.
	 */
	public int calculateSkillDamage(String key) {
		float finalDamage;
		
		// determine is skill missed or not
		lastSkill = skillMap.get(key);
		// Hit chance in percent is accuracy - enemy flee + 80: accuracy 16 against flee 15 hits
		// when the roll of 0..99 is below 81. Results of 100 or more always hit, 0 or less always
		// miss.
		if (random.nextInt(100) < (accuracy - enemy.getFlee() + 80)) {
			// Only type "NORMAL" uses physical attack and defense; any other type uses magic
			// attack and magic defense.
			if (lastSkill.getType().equals("NORMAL")) {
				// normal attack uses physical attack
				finalDamage = lastSkill.getMultiplier()* physicalAttack;
				// Random spread of ±range percent: range 10 gives a factor between 0.9 and 1.1.
				finalDamage *= (lastSkill.getRange()*((float)Math.random()*2-1)*0.01f + 1);
				// Percentage reduction first, then flat defense: 43.5 raw damage against 11.2% and
				// defense 17 gives 43.5 × 0.888 − 17 ≈ 21.6.
				float enemyDEF = (1-enemy.getDefensePercent()/100)*finalDamage - enemy.getDefense()*multiplierElement;
				// Any result at or below 0 becomes 1, so a hit always deals at least 1.
				finalDamage = (enemyDEF <= 0) ? 1 : enemyDEF;
				lastSkillDamage = (int) finalDamage;
			} else {
				finalDamage = lastSkill.getMultiplier()* magicAttack;
				finalDamage *= (lastSkill.getRange()*((float)Math.random()*2-1)*0.01f + 1);
				float enemyDEF = (1-enemy.getDefensePercent()/100)*finalDamage - enemy.getMagicDefense()*multiplierElement;
				// Same floor of 1 as the physical branch; the cast to int truncates, e.g. 21.6
				// becomes 21.
				lastSkillDamage = (enemyDEF <= 0) ? 1 : (int)enemyDEF;
			}
		} else {
			// A miss returns 0 and deals no damage.
			lastSkillDamage = 0;
			// lastSkill stays set on a miss, so the skill still animates.
			return 0;
		}
		
		return lastSkillDamage;
	}
	
	public void animateLastSkill() {
		// Run skills loop the run frames while moving, cast skills start the cast effect, and
		// "RUNBACK" skills pay their costs and hide the monster while the skill animates.
		if (lastSkill.getMovementType().endsWith("RUN")) {
			// Movement types match by suffix. Run skills loop the run row continuously while the
			// run movement plays.
			setStance(Monster.STANCE_RUN, 0);
		} else if (lastSkill.getMovementType().endsWith("CAST")) {
			// loopCount 1 takes the casting branch of setStance, which plays the cast effect and
			// pays costs when it ends.
			setStance(Monster.STANCE_CASTING, 1);
		} else if (lastSkill.getMovementType().endsWith("RUNBACK")) {
			// RUNBACK skills pay costs at once because no stance callback does it for them.
			setCurrentHP(getCurrentHP() - lastSkill.getHPUse());
			setCurrentMP(getCurrentMP() - lastSkill.getMPUse());
			setCurrentED(getCurrentED() - lastSkill.getEDUse());
			sprite.setVisible(false);
			lastSkill.animate();
		}
	}
	
	/**
	 * Shows the text at the sprite's top center and floats it 20 px up over 1.2 s before hiding
	 * it.
	 */
	public void showDamageText(String damage) {
		damageText.setText(damage);
		damageText.setVisible(true);
		damageText.setPosition(sprite.getX() + sprite.getWidth()/2, sprite.getY());
		damageText.registerEntityModifier(
				new MoveYModifier(1.2f, sprite.getY(), sprite.getY() - 20, new IEntityModifier.IEntityModifierListener() {
					
					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}
					
					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
						damageText.setVisible(false);
					}
				})
			);
	}
	
	@Override
	public void onSkillAnimationStart(Skill skill) {
		// RUNBACK hits do nothing here; their damage is applied in onSkillAnimationEnd.
		if (lastSkillDamage > 0) {
			if (skill.getMovementType().endsWith("RUN") || skill.getMovementType().endsWith("CAST")) {
				// The damage lands 200 ms after the skill animation starts, on the engine's update
				// thread, through a delay on the skill's sprite.
				skill.getSprite().registerEntityModifier(new DelayModifier(0.2f, new IEntityModifier.IEntityModifierListener() {
					// The damage delay callback runs once after 0.2 s on the skill sprite.
					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}

					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
					// setCurrentHP clamps at 0, which the exact-zero win checks depend on.
					enemy.setCurrentHP(enemy.getCurrentHP() - lastSkillDamage);
					
					// Hits above 10% of the enemy's max HP are heavy: with maxHP 246, 25 damage
					// (0.1016) is heavy and 24 is light.
					if ((float) lastSkillDamage/enemy.getMaxHP() > 0.1f) {
						enemy.setStance(Monster.STANCE_HEAVY_HIT, 1);
					} else {
						enemy.setStance(Monster.STANCE_LIGHT_HIT, 1);
					}
					
					enemy.showDamageText(String.valueOf(lastSkillDamage));
				}}));
			}

		} else {
			// A miss shows "miss" for every movement type, with no damage or hit stance.
			enemy.showDamageText("miss");
		}
	}

	/**
	 * RUNBACK skills apply damage here at the end of their animation. RUN and CAST skills already
	 * applied it in onSkillAnimationStart, so they only move on to the next stance.
	 */
	@Override
	public void onSkillAnimationEnd(Skill skill) {

		// "RUNBACK" does not end with "RUN", so only one of the branches in this method runs for
		// any skill.
		if (skill.getMovementType().endsWith("RUNBACK")) {
			enemy.setCurrentHP(enemy.getCurrentHP() - lastSkillDamage);
			
			// decide hit animation according to the damage relative to the enemy's max HP
			if ((float) lastSkillDamage/enemy.getMaxHP() > 0.1f) {
				// Same 10%-of-max-HP split between heavy and light hits as in
				// onSkillAnimationStart.
				enemy.setStance(Monster.STANCE_HEAVY_HIT, 1);
			} else {
				enemy.setStance(Monster.STANCE_LIGHT_HIT, 1);
			}
			
			enemy.showDamageText(String.valueOf(lastSkillDamage));
			
			// move back to original position
			sprite.setPosition(skill.getSprite().getX(), skill.getSprite().getY());
			// The monster reappears where the skill's sprite ended, then runs back home from
			// there.
			sprite.setVisible(true);
			setStance(Monster.STANCE_RUN_BACK, 0);
		}
		
		if (skill.getMovementType().endsWith("RUN")) {
			// A run skill left the monster sprite at the skill's end x; it reappears there and
			// runs home, and the run-back finish reports to the listener.
			sprite.setVisible(true);
			setStance(Monster.STANCE_RUN_BACK, 0);
		} else if (skill.getMovementType().endsWith("CAST")){
			// Cast skills do not move, so the win check and the listener call (2 for a win, 1
			// otherwise) happen here directly.
			if (enemy.getCurrentHP() == 0) {
				setStance(Monster.STANCE_LEVEL_UP, 0);
				monsterListener.onMonsterAnimationEnd(Monster.this, 2);
			} else {
				if ((float) currentED / maxED < 0.2f)
					setStance(Monster.STANCE_TIRED, 0);
				else
					setStance(Monster.STANCE_IDLE, 0);
				monsterListener.onMonsterAnimationEnd(Monster.this, 1);
			}
		}
	}

	/**
	 * Skill movement ends need no reaction; turns continue from the animation callbacks.
	 */
	@Override
	public void onSkillMoveEnd(Skill skill) {
	}

	
	/******Getter/Setter******/
	public AnimatedSprite getSprite() {
		return sprite;
	}
	/**
	 * Returns raw stamina, without bonus or item additions.
	 */
	public int getShakePoint() {
		return stamina;
	}
	public int getSpeed() {
		return speed;
	}
	public int getStrength() {
		return strength;
	}
	public int getStamina() {
		return stamina;
	}
	public int getDexterity() {
		return dexterity;
	}
	public int getVitality() {
		return vitality;
	}
	public int getIntelligence() {
		return intelligence;
	}
	public int getStrengthItem() {
		return strengthItem;
	}
	public int getSpeedItem() {
		return speedItem;
	}
	public int getStaminaItem() {
		return staminaItem;
	}
	public int getDexterityItem() {
		return dexterityItem;
	}
	public int getVitalityItem() {
		return vitalityItem;
	}
	public int getIntelligenceItem() {
		return intelligenceItem;
	}
	public int getStrengthBonus() {
		return strengthBonus;
	}
	public int getSpeedBonus() {
		return speedBonus;
	}
	public int getStaminaBonus() {
		return staminaBonus;
	}
	public int getDexterityBonus() {
		return dexterityBonus;
	}
	public int getVitalityBonus() {
		return vitalityBonus;
	}
	public int getIntelligenceBonus() {
		return intelligenceBonus;
	}
	public int getStrengthSum() {
		return strengthSum;
	}
	public int getSpeedSum() {
		return speedSum;
	}
	public int getStaminaSum() {
		return staminaSum;
	}
	public int getDexteritySum() {
		return dexteritySum;
	}
	public int getVitalitySum() {
		return vitalitySum;
	}
	public int getIntelligenceSum() {
		return intelligenceSum;
	}
	public int getBaseMP() {
		return baseMP;
	}
	public void setBaseMP(int baseMP) {
		this.baseMP = baseMP;
	}
	public int getBaseHP() {
		return baseHP;
	}
	public void setBaseHP(int baseHP) {
		this.baseHP = baseHP;
	}
	public int getBaseED() {
		return baseED;
	}
	public void setBaseED(int baseED) {
		this.baseED = baseED;
	}
	public int getAttack() {
		return physicalAttack;
	}
	/**
	 * The next updateSubStats overwrites this value.
	 */
	public void setAttack(int attack) {
		this.physicalAttack = attack;
	}
	public int getMagicAttack() {
		return magicAttack;
	}
	public int getFlee() {
		return flee;
	}
	public int getAccuracy() {
		return accuracy;
	}
	public int getDefense() {
		return defense;
	}
	public int getMagicDefense() {
		return magicDefense;
	}
	public float getDefensePercent() {
		return defensePercent;
	}
	public int getMaxHP() {
		return maxHP;
	}
	public int getMaxMP() {
		return maxMP;
	}
	public int getMaxED() {
		return maxED;
	}
	public int getCurrentHP() {
		return currentHP;
	}
	/**
	 * Clamps HP to 0..maxHP, animates the bar's x scale over 1 s to the new fraction and refreshes
	 * the text. An unchanged value leaves the bar alone but still rewrites the text.
	 */
	public void setCurrentHP(int currentHP) {
		float progress;
		int progressDelta = currentHP - this.currentHP;
		// The fraction is computed from the requested value; the clamped branches use fixed 1 or 0
		// instead. Example: maxHP 246 and new HP 123 scale to 0.5.
		progress = (float) currentHP/maxHP;
		if (progressDelta > 0) {
			
			// The bar is made visible again when HP rises from exactly 0.
			if (this.currentHP == 0) {
				hpBar.setVisible(true);
			}
			
			// Overheal fills the bar and stores maxHP.
			if (currentHP > maxHP) {
				hpBar.clearEntityModifiers();
				hpBar.registerEntityModifier(new ScaleModifier(1f, hpBar.getScaleX(), 1f, 1f, 1f));
				this.currentHP = maxHP;
			} else {
				hpBar.clearEntityModifiers();
				hpBar.registerEntityModifier(new ScaleModifier(1f, hpBar.getScaleX(), progress, 1f, 1f));
				this.currentHP = currentHP;
			}
			
		} else if (progressDelta < 0) {
			
			// Overkill empties the bar and stores 0, never a negative HP.
			if (currentHP < 0) {
				hpBar.clearEntityModifiers();
				hpBar.registerEntityModifier(new ScaleModifier(1f, hpBar.getScaleX(), 0f, 1f, 1f));
				this.currentHP = 0;
			} else {
				hpBar.clearEntityModifiers();
				hpBar.registerEntityModifier(new ScaleModifier(1f, hpBar.getScaleX(), progress, 1f, 1f));
				this.currentHP = currentHP;
			}
		}

		hpText.setText(new StringBuilder(String.valueOf(this.currentHP)).append(" | ").append(maxHP).toString());
	}
	public int getCurrentMP() {
		return currentMP;
	}
	/**
	 * Same clamping, 1 s bar animation and text refresh as setCurrentHP, applied to MP.
	 */
	public void setCurrentMP(int currentMP) {
		float progress;
		int progressDelta = currentMP - this.currentMP;
		
		progress = (float) currentMP/maxMP;
		if (progressDelta > 0) {
			if (this.currentMP == 0) {
				mpBar.setVisible(true);
			}
			
			if (currentMP > maxMP) {
				mpBar.clearEntityModifiers();
				mpBar.registerEntityModifier(new ScaleModifier(1f, mpBar.getScaleX(), 1f, 1f, 1f));
				this.currentMP = maxMP;
			} else {
				mpBar.clearEntityModifiers();
				mpBar.registerEntityModifier(new ScaleModifier(1f, mpBar.getScaleX(), progress, 1f, 1f));
				this.currentMP = currentMP;
			}
		} else if (progressDelta < 0) {
			if (currentMP < 0) {
				mpBar.clearEntityModifiers();
				mpBar.registerEntityModifier(new ScaleModifier(1f, mpBar.getScaleX(), 0f, 1f, 1f));
				this.currentMP = 0;
			} else {
				mpBar.clearEntityModifiers();
				mpBar.registerEntityModifier(new ScaleModifier(1f, mpBar.getScaleX(), progress, 1f, 1f));
				this.currentMP = currentMP;
			}
		}
		
		mpText.setText(new StringBuilder(String.valueOf(this.currentMP)).append(" | ").append(maxMP).toString());
	}
	public int getCurrentED() {
		return currentED;
	}
	/**
	 * Same clamping and bar animation as setCurrentHP for ED, and crossing the 20% line upward
	 * also changes the stance.
	 */
	public void setCurrentED(int currentED) {
		float progress;
		int progressDelta = currentED - this.currentED;
		float progressNew = (float) currentED/maxED;
		float progressCurrent = (float) this.currentED/maxED;
		
		if (progressDelta > 0) {
			// Rising from 20% or less to above 20% switches to idle whatever the current stance:
			// with maxED 100, 20 to 25 triggers it, 10 to 15 does not.
			if (progressNew > 0.2f && progressCurrent <= 0.2f) {
				setStance(Monster.STANCE_IDLE, 0);
			}

			if (this.currentED == 0) {
				edBar.setVisible(true);
			}
			
			if (currentED > maxED) {
				progress = 1f;
				edBar.clearEntityModifiers();
				edBar.registerEntityModifier(new ScaleModifier(1f, edBar.getScaleX(), progress, 1f, 1f));
				this.currentED = maxED;
			} else {
				progress = (float) currentED/maxED;
				edBar.clearEntityModifiers();
				edBar.registerEntityModifier(new ScaleModifier(1f, edBar.getScaleX(), progress, 1f, 1f));
				this.currentED = currentED;
			}
			
		} else if (progressDelta < 0) {
			
			if (currentED < 0) {
				progress = 0f;
				edBar.clearEntityModifiers();
				edBar.registerEntityModifier(new ScaleModifier(1f, edBar.getScaleX(), progress, 1f, 1f));
				this.currentED = 0;
			} else {
				progress = (float) currentED/maxED;
				edBar.clearEntityModifiers();
				edBar.registerEntityModifier(new ScaleModifier(1f, edBar.getScaleX(), progress, 1f, 1f));
				this.currentED = currentED;
			}
		}
		
		edText.setText(new StringBuilder(String.valueOf(this.currentED)).append(" | ").append(maxED).toString());
	}
	public int getLevel() {
		return level;
	}
	public String getName() {
		return name;
	}
	public int getStance() {
		return stance;
	}
	public int getLastSkillDamage() {
		return lastSkillDamage;
	}
	/**
	 * A side effect selects the skill as lastSkill, so the hasEnough checks and animateLastSkill
	 * then refer to it.
	 */
	public Skill getSkill(String key) {
		lastSkill = skillMap.get(key);
		return lastSkill;
	}
	public HashMap<String, Skill> getSkillMap() {
		return skillMap;
	}
	public String getSpritePath() {
		return spritePath;
	}
	public Sprite getIcon() {
		return icon;
	}
	public String getIconPath() {
		return iconPath;
	}
	public int getX() {
		return x;
	}
	public int getY() {
		return y;
	}
	public void setMonsterListener(IMonsterListener listener) {
		this.monsterListener = listener;
	}
	public Rectangle getHpBar() {
		return hpBar;
	}
	public ChangeableText getHpText() {
		return hpText;
	}
	public ChangeableText getMpText() {
		return mpText;
	}
	public ChangeableText getNameText() {
		return nameText;
	}
	public ChangeableText getEdText() {
		return edText;
	}
	public Rectangle getMpBar() {
		return mpBar;
	}
	public Rectangle getEdBar() {
		return edBar;
	}
	public Sprite getStatusFrame() {
		return statusFrame;
	}
	public void setSound(int stance, Sound sound) {
		// The stance is the array index, so only values 0 to 7 fit; setStance plays this sound on
		// each entry into the stance.
		this.sound[stance] = sound;
	}
	public String getSoundPath(int stance) {
		return this.soundPath[stance];
	}
	public ChangeableText getDamageText() {
		return damageText;
	}
	
	// Intuitive Function
	public void refillED() {
		// Integer division adds staminaSum/10 + 1 per call: staminaSum 10 gives +2, 9 gives +1.
		// setCurrentED clamps at maxED.
		setCurrentED(currentED + staminaSum/10 + 1);
	}
	
	public void setLastSkillDamage(int lastSkillDamage) {
		this.lastSkillDamage = lastSkillDamage;
	}
	
	/******Skill Tracking******/
	public boolean hasEnoughMP() {
		// A strict comparison: a cost equal to the current MP counts as not enough, so 20 MP
		// cannot pay a 20 MP skill.
		return (lastSkill.getMPUse() < currentMP);
	}
	
	public boolean hasEnoughHP() {
		// A skill's HP cost must leave at least 1 HP.
		return (lastSkill.getHPUse() < currentHP);
	}
	
	public boolean hasEnoughED() {
		// Same strict rule for ED: the cost must be below the current ED.
		return (lastSkill.getEDUse() < currentED);
	}

	public AnimatedSprite getCastingSprite() {
		return castingSprite;
	}

	public AnimatedSprite getLightAtkSprite() {
		return lightAtkSprite;
	}

	public AnimatedSprite getHeavyAtkSprite() {
		return heavyAtkSprite;
	}
}
