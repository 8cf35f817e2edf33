/*
 * Maps extension point ids to lists of configuration elements. A point never set gives null, and
 * setting a point again replaces its earlier list.
 */
package com.ibm.team.process.internal.common.advice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.process.internal.common.service.IProcessExtensionData;

/** The configuration elements of the process extension points, by point. */
public class ProcessExtensionData implements IProcessExtensionData {

	private final Map<String, List> fElements = new HashMap<String, List>();

	public List getConfigurationElements(String extensionPoint) {
		return fElements.get(extensionPoint);
	}

	/**
	 * Stores the list itself, not a copy; HashMap also accepts a null point or list.
	 */
	public void setConfigurationElements(String extensionPoint, List elements) {
		fElements.put(extensionPoint, elements);
	}
}
