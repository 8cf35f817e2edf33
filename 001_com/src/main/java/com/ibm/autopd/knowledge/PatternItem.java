package com.ibm.autopd.knowledge;

import java.util.Vector;

/**
 * A log record pattern and the recommendations that go with it.
 */
public class PatternItem {
	private String pattern;
	private final Vector recommendations = new Vector();

	public String getPattern() { return pattern; }
	public void setPattern(String pattern) { this.pattern = pattern; }

	public void addRecommendation(String recommendation) {
		recommendations.add(recommendation);
	}

	/**
	 * Returns the field itself, so changes made through it change this item.
	 */
	public Vector getRecommendationList() {
		return recommendations;
	}
}
