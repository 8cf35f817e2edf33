package com.ibm.autopd.knowledge.devtime;

/**
 * An LTA symptom effect: its uuid and its recommendation message.
 */
public class LtaSymptomEffect {
	private String uuid;
	/**
	 * Both fields are null until set; neither setter checks its value.
	 */
	private String recommendationMessage;

	public String getUuid() { return uuid; }
	public void setUuid(String uuid) { this.uuid = uuid; }
	public String getRecommendationMessage() { return recommendationMessage; }
	public void setRecommendationMessage(String recommendationMessage) { this.recommendationMessage = recommendationMessage; }
}
