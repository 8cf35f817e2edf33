/*
 * A single shared registry for converters contributed to the configurationDataConverter extension
 * point of com.ibm.team.process.service, each keyed by its configurationDataId attribute.
 */
package com.ibm.team.process.internal.service.web;

/**
 * Registry for configuration data converters.  Manages the
 * configuration data converter extensionpoint
 */
public class ConfigurationDataConverterRegistry extends AbstractXMLConverterRegistry {
	
	private static final String EXTENSION_POINT_ID = "configurationDataConverter"; //$NON-NLS-1$
	private static final String PLUGIN_ID = "com.ibm.team.process.service"; //$NON-NLS-1$
	
	/**
	 * The private constructor makes this the only instance, so callers fetch converters through
	 * INSTANCE.getConverter.
	 */
	public static final ConfigurationDataConverterRegistry INSTANCE = new ConfigurationDataConverterRegistry(PLUGIN_ID, EXTENSION_POINT_ID);
	
	private ConfigurationDataConverterRegistry(String pluginID, String extensionPoint) {
		super(pluginID, extensionPoint);
	}

    @Override
    protected String getIdAttribute() {
        return "configurationDataId";//$NON-NLS-1$
    }

}
