/*
 * Holds one shared provider-version reader, created when this class is initialized.
 */
package com.ibm.team.process.internal.service;

public class ProcessDataProvidersRegistry {

	public static final ProcessDataProvidersRegistryReader INSTANCE = new ProcessDataProvidersRegistryReader();

}
