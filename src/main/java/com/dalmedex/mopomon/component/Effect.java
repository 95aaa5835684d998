package com.dalmedex.mopomon.component;

/**
 * The skills will have different kind of effect to the users and enemies.
 * The effects related with the the skills such as increase / decrease 
 * player substats and core stats. Other than that, the effects such as
 * poison and burns are also belong to this effect categories.
 * 
 * All effects are released by skills and exist for a while.
 * 
 */
public class Effect {
	/**
	 * Core stat changes applied while the effect lasts.
	 */
	private int dexterity = 0;
	private int intelligence = 0;
	private int stamina = 0;
	private int strength = 0;
	private int speed = 0;
	private int vitality = 0;
	
	/**
	 * Sub-stat changes applied while the effect lasts.
	 */
	private int accuracy = 0;
	private int attack = 0;
	private int defense = 0;
	private int flee = 0;
	private int health = 0;
	private int magicAttack = 0;
	private int magicDefense = 0;
	private int mana = 0;
	
	/**
	 * Status conditions carried by this effect.
	 */
	private boolean berserk = false;
	private boolean burn = false;
	private boolean confusion = false;
	private boolean frost = false;
	private boolean paralysis = false;
	private boolean poison = false;
	private boolean sleep = false;
	
	private boolean positive = true;				// positive effect or negative effect
	/**
	 * Defaults to 100 unless copied from another effect.
	 */
	private int probability = 100;					// probability of an effect to occur.
	/**
	 * No method here sets these damages, the positive flag or the length. They only arrive through
	 * the copy constructor.
	 */
	private int burnDamage = 0;
	private int poisonDamage = 0;
	private int length = 0;						// length of effect in turn
	
	/**
	 * Initiate and create an effect with cloning from another effect.
	 * 
	 * @param src
	 */
	public Effect(Effect src) {
		dexterity = src.getDexterity();
		intelligence = src.getIntelligence();
		stamina = src.getStamina();
		strength = src.getStrength();
		speed = src.getSpeed();
		vitality = src.getVitality();
		accuracy = src.getAccuracy();
		attack = src.getAttack();
		defense = src.getDefense();
		flee = src.getFlee();
		health = src.getHealth();
		magicAttack = src.getMagicAttack();
		magicDefense = src.getMagicDefense();
		mana = src.getMana();
		berserk = src.hasBerserk();
		burn = src.hasBurn();
		confusion = src.hasConfusion();
		frost = src.hasFrost();
		paralysis = src.hasParalysis();
		poison = src.hasPoison();
		sleep = src.hasSleep();
		positive = src.isPositive();
		probability = src.getProbability();
		burnDamage = src.getBurnDamage();
		poisonDamage = src.getPoisonDamage();
		length = src.getLength();	
	}

	/**
	 * Initiate and set effect values of the player core stats
	 * 
	 * @param dexterity
	 * @param intelligence
	 * @param speed
	 * @param stamina
	 * @param strength
	 * @param vitality
	 */
	public void setStatEffect(int dexterity, int intelligence, int speed, 
			int stamina, int strength, int vitality) {
		// Parameters come in alphabetical order, not field order, so callers must pass speed
		// before stamina.
		this.dexterity = dexterity;
		this.intelligence = intelligence;
		this.speed = speed;
		this.stamina = stamina;
		this.strength = strength;
		this.vitality = vitality;
	}
	
	/**
	 * Initiate and set effect values of the player sub-stats
	 * 
	 * @param accuracy
	 * @param attack
	 * @param defense
	 * @param flee
	 * @param health
	 * @param magicAttack
	 * @param magicDefense
	 * @param mana
	 */
	public void setSubstatEffect(int accuracy, int attack, int defense, int flee, 
		int health, int magicAttack, int magicDefense, int mana) {
		// Parameters are alphabetical, so health comes before magicAttack and mana comes last.
		this.accuracy = accuracy;
		this.attack = attack;
		this.defense = defense;
		this.flee = flee;
		this.health = health;
		this.magicAttack = magicAttack;
		this.magicDefense = magicDefense;
		this.mana = mana;
	}
	
	/**
	 * Initiate and set effect values of the player side-effects
	 * 
	 * @param berserk
	 * @param burn
	 * @param confusion
	 * @param frost
	 * @param paralysis
	 * @param poison
	 * @param sleep
	 */
	public void setSideEffect(boolean berserk, boolean burn, boolean confusion,
			boolean frost, boolean paralysis, boolean poison, boolean sleep) {
		// Parameters are alphabetical, so burn comes before confusion and sleep comes last.
		this.berserk = berserk;
		this.burn = burn;
		this.confusion = confusion;
		this.frost = frost;
		this.paralysis = paralysis;
		this.poison = poison;
		this.sleep = sleep;
	}
	
	/**
	 * get the effect value of speed
	 * @return speed
	 */
	public int getSpeed() {
		return this.speed;
	}
	
	/**
	 * get the effect value of vitality
	 * @return vitality
	 */
	public int getVitality() {
		return this.vitality;
	}
	
	/**
	 * get the effect value of intelligence
	 * @return intelligence
	 */
	public int getIntelligence() {
		return this.intelligence;
	}
	
	/**
	 * get the effect value of strength
	 * @return strength
	 */
	public int getStrength() {
		return this.strength;
	}
	
	/**
	 * get the effect value of get dexterity
	 * @return dexterity
	 */
	public int getDexterity() {
		return this.dexterity;
	}
	
	/**
	 * get the effect value of stamina
	 * @return stamina
	 */
	public int getStamina() {
		return this.stamina;
	}
	
	/**
	 * true if it has poison effect, false otherwise
	 */
	public boolean hasPoison() {
		return poison;
	}

	/**
	 * true if it has paralysis effect, false otherwise
	 */
	public boolean hasParalysis() {
		return paralysis;
	}

	/**
	 * true if it has burn effect, false otherwise
	 */
	public boolean hasBurn() {
		return burn;
	}
	
	/**
	 * true if it has frost effect, false otherwise
	 */
	public boolean hasFrost() {
		return frost;
	}
	
	/**
	 * true if it has berserk effect, false otherwise
	 */
	public boolean hasBerserk() {
		return berserk;
	}
	
	/**
	 * true if it has sleep effect, false otherwise
	 */
	public boolean hasSleep() {
		return sleep;
	}
	
	/**
	 * true if it has confusion effect, false otherwise
	 */
	public boolean hasConfusion() {
		return confusion;
	}
	
	/**
	 * get the damage that incurred by poison
	 * @return poison damage
	 */
	public int getPoisonDamage() {
		return poisonDamage;
	}
	
	/**
	 * get the damage that incurred by burn
	 * @return burn damage
	 */
	public int getBurnDamage() {
		return burnDamage;
	}
	
	/**
	 * get the length of the effect. It expressed in turn
	 * @return length
	 */
	public int getLength() {
		return length;
	}
	
	/**
	 * true if effect is positive, false otherwise
	 * 
	 * @return positive
	 */
	public boolean isPositive() {
		return positive;
	}
	
	/**
	 * get the probability of the effect to occur
	 * @return probability
	 */
	public int getProbability() {
		return probability;
	}
	
	/**
	 * get value of accuracy
	 * @return accuracy
	 */
	public int getAccuracy() {
		return accuracy;
	}
	
	/**
	 * get value of attack
	 * @return attack
	 */
	public int getAttack() {
		return attack;
	}
	
	/**
	 * get value of defense
	 * @return defense
	 */
	public int getDefense() {
		return defense;
	}
	
	/**
	 * get value of flee
	 * @return flee
	 */
	public int getFlee() {
		return flee;
	}
	
	/**
	 * get value of health
	 * @return health
	 */
	public int getHealth() {
		return health;
	}
	
	/**
	 * get value of magic attack
	 * @return magic attack
	 */
	public int getMagicAttack() {
		return magicAttack;
	}
	
	/**
	 * get value of magic defense
	 * @return magic defense
	 */
	public int getMagicDefense() {
		return magicDefense;
	}
	
	/**
	 * get value of mana
	 * @return mana
	 */
	public int getMana() {
		return mana;
	}
}
