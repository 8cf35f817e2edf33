package com.ibm.autopd.knowledge.devtime;

/**
 * An LTA symptom rule: its uuid and its XPath expression.
 */
public class LtaSymptomRule {
	private String uuid;
	/**
	 * Null until set; the expression is stored as given, without any parsing.
	 */
	private String xPathExpression;

	public String getUuid() { return uuid; }
	public void setUuid(String uuid) { this.uuid = uuid; }
	public String getXPathExpression() { return xPathExpression; }
	public void setXPathExpression(String xPathExpression) { this.xPathExpression = xPathExpression; }
}
