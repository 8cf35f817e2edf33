/*
 * A single shared registry of operation behavior converters, read from the
 * operationBehaviorConverters extension point of the process service plug-in.
 */
package com.ibm.team.process.internal.service.web;

public class OperationBehaviorConverterRegistry extends AbstractXMLConverterRegistry {

	private static final String PLUGIN_ID = "com.ibm.team.process.service";
	private static final String EXTENSION_POINT_ID = "operationBehaviorConverters";

	public static final OperationBehaviorConverterRegistry INSTANCE = new OperationBehaviorConverterRegistry(PLUGIN_ID, EXTENSION_POINT_ID);

	private OperationBehaviorConverterRegistry(String pluginID, String extensionPoint) {
		super(pluginID, extensionPoint);
	}

	@Override
	protected String getIdAttribute() {
		// Entries are keyed by their operationBehaviorId attribute.
		return "operationBehaviorId";
	}
}
