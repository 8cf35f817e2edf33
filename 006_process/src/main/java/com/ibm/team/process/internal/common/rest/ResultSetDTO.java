/*
 * Holds a count and an elements list; the count is stored, not derived from the list.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.ArrayList;
import java.util.List;

public class ResultSetDTO {
	private int count;
	private List elements = new ArrayList();

	public void setCount(int count) {
		this.count = count;
	}

	public List getElements() {
		return elements;
	}
}
