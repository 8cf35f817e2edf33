package com.ibm.autopd.anttasks.sharedelements;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Sets the given properties to "true" or "false" from a case-sensitive, char-by-char comparison of
 * string1 with string2; a property whose name is unset is skipped.
 */
public class StringCompare extends Task {
	private static final String Copyright = "(C) COPYRIGHT Example Corp., 2004, 2005. All Rights Reserved * Licensed Materials - Property of Example Corp. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    String string1;
	String string2;
	String greaterThanProperty;
	String lessThanProperty;
	String equalProperty;
	/**
	 * @return Returns the string1.
	 */
	public String getString1() {
		return string1;
	}
	/**
	 * @return Returns the string2.
	 */
	public String getString2() {
		return string2;
	}
	/**
	 * @return Returns the greaterThanProperty.
	 */
	public String getGreaterThanProperty() {
		return greaterThanProperty;
	}
	/**
	 * @return Returns the lessThanProperty.
	 */
	public String getLessThanProperty() {
		return lessThanProperty;
	}
	/**
	 * @return Returns the equalProperty.
	 */
	public String getEqualProperty() {
		return equalProperty;
	}
	/**
	 * @param string1 The string1 to set.
	 */
	public void setString1(String string1) {
		this.string1 = string1;
	}
	/**
	 * @param string2 The string2 to set.
	 */
	public void setString2(String string2) {
		this.string2 = string2;
	}
	/**
	 * @param greaterThanProperty The greaterThanProperty to set.
	 */
	public void setGreaterThanProperty(String greaterThanProperty) {
		this.greaterThanProperty = greaterThanProperty;
	}
	/**
	 * @param lessThanProperty The lessThanProperty to set.
	 */
	public void setLessThanProperty(String lessThanProperty) {
		this.lessThanProperty = lessThanProperty;
	}
	/**
	 * @param equalProperty The equalProperty to set.
	 */
	public void setEqualProperty(String equalProperty) {
		this.equalProperty = equalProperty;
	}
	
	public void execute() throws BuildException {
		super.execute();
		String value = this.getString1();
		String toProt = this.getString2();
		
		// The comparison is lexical, not numeric: "1.0.9" counts as greater than "1.0.12". Null
		// string1 or string2 throws NullPointerException.
		int cmp = value.compareTo(toProt);
		
		boolean isEqual = cmp == 0 ? true: false;
		
		boolean isGrt = cmp > 0 ? true: false;
		
		boolean isless = cmp < 0 ? true: false;
		
		if (this.greaterThanProperty != null) {
			getProject().setProperty(greaterThanProperty, String.valueOf(isGrt));
		}
		
		if (this.lessThanProperty != null) {
			getProject().setProperty(lessThanProperty, String.valueOf(isless));
		}
		
		if (this.equalProperty != null) {
			getProject().setProperty(equalProperty, String.valueOf(isEqual));
		}
		
	}

	/**
	 * Without a project, getProject returns null, so this works only while no property names are
	 * set.
	 */
	public static void main(String[] args) throws Exception {
		StringCompare sc = new StringCompare();
		sc.setString1("1.0.12.20071008");
		sc.setString2("1.0.12.20071007");
		sc.execute();
	}
}
