/*
 * Acts as the plug-in class of the process service. It stores itself as the shared instance,
 * defines extension point ids as constants, builds the operation advice manager on first request,
 * and starts and stops six registries with the bundle. The shared instance is set in the
 * constructor, so getDefault returns null until the framework has created the plug-in. The advice
 * manager reads its configuration points, participants and advisors from extension points under
 * PLUGIN_ID, and is cached after the first call.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.advice.runtime.IOperationAdviceManager;
import com.ibm.team.process.internal.common.advice.runtime.OperationAdviceManager;
import com.ibm.team.process.internal.common.advice.runtime.OperationRegistry;
import com.ibm.team.process.internal.service.delta.config.registry.ConfigurationDataDeltaValidatorRegistry;
import com.ibm.team.process.internal.service.events.registry.ChangeEventHandlerRegistry;
import com.ibm.team.process.internal.service.events.registry.HardCodedChangeEventHandlerRegistry;
import com.ibm.team.process.internal.service.history.ProcessHistoryProviderRegistry;
import com.ibm.team.process.internal.service.updater.registry.ProjectAreaUpdateHelperRegistry;
import com.ibm.team.process.internal.service.updater.registry.ProjectAreaUpdaterRegistry;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class of the process service.
 */
public class ProcessServicePlugin extends Plugin {

    /**
     * Used as the namespace for the three registries that getOperationAdviceManager builds.
     */
    public static final String PLUGIN_ID = "com.ibm.team.process.service"; //$NON-NLS-1$
    
    public static final String EXT_POINT_ID_PROJECT_AREA_INITIALIZERS = "projectAreaInitializers"; //$NON-NLS-1$

    public static final String EXT_POINT_ID_PROCESS_DEFINITION_CREATORS = "processDefinitionCreators"; //$NON-NLS-1$

    public static final String EXT_POINT_ID_PROCESS_DEFINITION_IMPORT_PARTICIPANTS = "processDefinitionImportParticipants"; //$NON-NLS-1$

    public static final String EXT_POINT_ID_PROCESS_DEFINITION_EXPORT_PARTICIPANTS = "processDefinitionExportParticipants"; //$NON-NLS-1$

    public static final String EXT_POINT_ID_PROCESS_DEFINITION_DELETE_PARTICIPANTS = "processDefinitionDeleteParticipants"; //$NON-NLS-1$

    public static final String EXT_POINT_ID_TEAM_INVITAION_GENERATOR = "teamInvitationGenerator"; //$NON-NLS-1$

    public static final String EXT_POINT_ID_PROCESS_DEFINITION_CREATOR_PARTICIPANTS = "processDefinitionCreatorParticipants"; //$NON-NLS-1$
    
    public static final String EXT_POINT_ID_ENABLE_ACCESS_GROUP = "enableAccessGroup"; //$NON-NLS-1$
    
    public static final String EXT_POINT_ID_ENABLE_WEBUI_OPERATION_BEHAVIOR_CONFIGURATION = "enableWebUIOperationBehaviorConfiguration"; //$NON-NLS-1$

    public static final String EXT_POINT_ID_ENABLE_ECLIPSE_CLIENT_CONNECTION = "enableEclipseClientConnection"; //$NON-NLS-1$
    
    public static final String EXT_POINT_ID_FINALIZE_APPLICATION_MIGRATION_HANDLERS = "finalizeApplicationMigrationHandlers"; //$NON-NLS-1$

    public static final String EXT_POINT_ID_DYNAMIC_ACTION_PROVIDERS = "dynamicActionProviders"; //$NON-NLS-1$

    /**
     * Stays null until the first call to getOperationAdviceManager, then holds the same manager
     * for the life of this plug-in instance.
     */
    private IOperationAdviceManager fProcessAdviceManager;

    // The shared instance.
    private static ProcessServicePlugin fgDefault;

    /**
     * The constructor.
     */
    public ProcessServicePlugin() {
        super();
        // Each construction replaces the shared instance, so getDefault returns the most recently
        // created plug-in.
        fgDefault = this;
    }

    /**
     * Returns the shared instance.
     */
    public static ProcessServicePlugin getDefault() {
        return fgDefault;
    }

    public IOperationAdviceManager getOperationAdviceManager() {
        if (fProcessAdviceManager == null) {
            // Combines four sources: an operation registry for configurationPoints, the
            // DynamicActionProviderRegistry singleton, and participant and advisor registries for
            // operationParticipants and operationAdvisors, all read from this plug-in's extension
            // points. The final 0 is passed to the OperationAdviceManager constructor as given.
            fProcessAdviceManager = new OperationAdviceManager(new OperationRegistry(
                    PLUGIN_ID, "configurationPoints"), //$NON-NLS-1$    
            DynamicActionProviderRegistry.getInstance(), 
                    new OperationParticipantServerRegistry(
                            PLUGIN_ID, "operationParticipants"), //$NON-NLS-1$
                    new OperationAdvisorServerRegistry(
                            PLUGIN_ID, "operationAdvisors"), 0); //$NON-NLS-1$
            
        }
        return fProcessAdviceManager;
    }

    /**
     * This method is called upon plug-in activation
     */
    @Override
    public void start(BundleContext context) throws Exception {
        // Starts the six registries one by one in this order; an exception from any one stops the
        // rest from starting.
        ProjectAreaUpdateHelperRegistry.start();
        ProjectAreaUpdaterRegistry.start();
        HardCodedChangeEventHandlerRegistry.start();
        ChangeEventHandlerRegistry.start();
        ConfigurationDataDeltaValidatorRegistry.start();
        ProcessHistoryProviderRegistry.start();
    }

    /**
     * This method is called when the plug-in is stopped
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // Stops the registries in the same order they were started, not in reverse.
        ProjectAreaUpdateHelperRegistry.stop();
        ProjectAreaUpdaterRegistry.stop();
        HardCodedChangeEventHandlerRegistry.stop();
        ChangeEventHandlerRegistry.stop();
        ConfigurationDataDeltaValidatorRegistry.stop();
        ProcessHistoryProviderRegistry.stop();
    }

}
