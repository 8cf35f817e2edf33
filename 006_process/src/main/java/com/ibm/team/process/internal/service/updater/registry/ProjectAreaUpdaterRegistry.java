/*
 * Holds the one shared reader for the projectAreaUpdater extension point of the process service
 * plug-in; start and stop just pass the call on to it.
 */
package com.ibm.team.process.internal.service.updater.registry;

public class ProjectAreaUpdaterRegistry {
	private static final String EXTENSION_POINT_ID = "projectAreaUpdater";
	private static final String PLUGIN_ID = "com.ibm.team.process.service";

	public static final ProjectAreaUpdaterRegistryReader INSTANCE = new ProjectAreaUpdaterRegistryReader(
			PLUGIN_ID, EXTENSION_POINT_ID);
	
	public static void start() {
		INSTANCE.start();
	}
	
	public static void stop() {
		INSTANCE.stop();
	}

}
