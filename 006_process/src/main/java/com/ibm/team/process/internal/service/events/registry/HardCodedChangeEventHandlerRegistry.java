/*
 * Holds one shared reader for the hardCodedEventHandlers extension point, with static start and
 * stop passed straight through to it.
 */
package com.ibm.team.process.internal.service.events.registry;

public class HardCodedChangeEventHandlerRegistry {

	private static final String EXTENSION_POINT_ID = "hardCodedEventHandlers"; //$NON-NLS-1$

	public static final HardCodedChangeEventHandlerRegistryReader INSTANCE = new HardCodedChangeEventHandlerRegistryReader("com.ibm.team.process.service", //$NON-NLS-1$
			EXTENSION_POINT_ID);
	
	public static void start() {
		INSTANCE.start();
	}
	
	public static void stop() {
		INSTANCE.stop();
	}
	
}
