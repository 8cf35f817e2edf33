package com.ibm.autopd.knowledge.devtime;

import java.util.Vector;

/**
 * An LTA symptom definition: its uuid, its rule reference and its effect references.
 */
public class LtaSymptomDefinition {
	private String uuid;
	private String rule;
	private final Vector effects = new Vector();

	public String getUuid() { return uuid; }
	public void setUuid(String uuid) { this.uuid = uuid; }
	public String getRule() { return rule; }
	public void setRule(String rule) { this.rule = rule; }
	public void addEffect(String effect) { effects.add(effect); }
	/**
	 * Returns the field itself, so later addEffect calls show through it.
	 */
	public Vector getEffectList() { return effects; }
}
