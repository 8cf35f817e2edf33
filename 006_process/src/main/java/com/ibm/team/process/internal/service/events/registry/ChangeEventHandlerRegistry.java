package com.ibm.team.process.internal.service.events.registry;

/**
 * Holds the shared reader for the change event handler extension point
 *
 */
public class ChangeEventHandlerRegistry {

	/**
	 * A single reader is shared process-wide; start and stop only delegate to it.
	 */
	public static final ChangeEventHandlerRegistryReader INSTANCE = new ChangeEventHandlerRegistryReader("com.ibm.team.process.service", "eventHandlers"); //$NON-NLS-1$ //$NON-NLS-2$
	
	public static void start() {
		INSTANCE.start();
	}
	
	public static void stop() {
		INSTANCE.stop();
	}
	
}
