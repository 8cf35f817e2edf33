package com.ibm.team.process.service.configurationmanagement;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;

import java.util.Collection;

/**
 * A service for the scope and security context of streams and components
 * within process areas.
 */
public interface IProcessConfigurationManagementService {

    /**
     * Default operation ID, paired with the action below, used for security context operations.
     */
    public static final String DEFAULT_CONFIGURATION_OPERATION_ID = "com.ibm.team.process.service.configurationOperation";
    /**
     * Action ID for setting a security context under the default configuration operation.
     */
    public static final String DEFAULT_SET_SECURITY_CONTEXT_ACTION = "setSecurityContext";

    /**
     * Find the appropriate service process capable of handling an operation on
     * the specified item.
     * 
     * @param item
     *            the item being manipulated
     * @return the service process, or <code>null</code> if none
     * @throws TeamRepositoryException
     */
    public IServerProcess getServerProcess(IProcessArea item) throws TeamRepositoryException;

    /**
     * Obtain the service delegate to be used for configuration management in
     * the process area.
     * 
     * @return the configuration management service, or <code>null</code> if not
     *         available
     */
    public ILocalConfigurationManagementService getConfigurationManagementService();

    /**
     * Obtain the process area with the specified UUID
     * 
     * @param processAreaUUID
     * @return the process area
     * @throws TeamRepositoryException
     */
    public IProcessArea getProcessArea(String processAreaUUID) throws TeamRepositoryException;

    /**
     * Associate a custom security context with an item in a process area.
     * 
     * @param potentialOwner
     *            the process area under whose control the item will live
     * @param securityContextType
     *            the security context type of the security context
     * @param actionID
     *            the action on the item that is being manipulated, as defined
     *            by the security context type
     * @param item
     *            the item whose action will be controlled by the security
     *            context
     * @throws TeamRepositoryException
     */
    public void setSecurityContext(String securityContextType,
            UUID potentialOwner, String actionID, String item)
            throws TeamRepositoryException;

    /**
     * Check permissions
     * 
     * @param permissionName
     * @param owner
     *            the resource to assert permission on
     * @param params
     *            the parameters to recorded in the permission record
     * @throws TeamRepositoryException
     */
    public void assertPermission(String permissionName, String owner, String... params) throws TeamRepositoryException;

    /**
     * Check permissions
     * 
     * @param advisingOperation
     *            the operation to assert permission on. The ID of the operation
     *            is used as the resource being accessed param, and the action
     *            ID of the operation is used as the permission to check against
     * @throws TeamRepositoryException
     */
    public void assertOperation(AdvisableOperation advisingOperation) throws TeamRepositoryException;
    
    /**
     * Find streams for a particular process area and registered in some particular context
     *
     * @param processAreaUUID or null
     * @throws TeamRepositoryException
     */
    public Collection<String> findStreamsForProcessArea(UUID processAreaUUID, UUID contextUUID) throws TeamRepositoryException;
}
