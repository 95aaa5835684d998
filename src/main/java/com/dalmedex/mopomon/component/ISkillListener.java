package com.dalmedex.mopomon.component;

/**
 * Listen to any event on the skill.
 * 
 */
public interface ISkillListener {
	/**
	 * Each callback receives the Skill whose animation or move triggered it.
	 */
	public abstract void onSkillAnimationStart(final Skill skill);
	public abstract void onSkillAnimationEnd(final Skill skill);
	public abstract void onSkillMoveEnd(final Skill skill);
}
