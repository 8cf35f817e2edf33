package com.ibm.team.process.common;

import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.internal.common.advice.ItemsResponse;
import com.ibm.team.process.internal.common.advice.ObjectsResponse;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.internal.common.ItemChangeReport;

/** Factories and helpers shared by the process component. */
public class ProcessCommon {

	/**
	 * Only static helpers; there are no instances.
	 */
	private ProcessCommon() {
	}

	/**
	 * Each call returns a new, empty response.
	 */
	public static IItemsResponse createItemsResponse() {
		return new ItemsResponse();
	}

	public static IItemChangeReport createItemChangeReport() {
		return new ItemChangeReport();
	}

	public static IObjectsResponse createObjectsResponse() {
		return new ObjectsResponse();
	}

	/**
	 * The name of a stored property of an item type, as partial fetches and size constraints name it.
	 * Items of this component store their properties under the names their interfaces use.
	 */
	public static String getPropertyName(Class<?> itemInterface, String name) {
		// The name comes back as given: getPropertyName(IProjectArea.class, "name") gives "name".
		return name;
	}
}
