package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.internal.common.rest.AccessGroupDTO;
import com.ibm.team.process.internal.common.rest.DevelopmentLineDTO;
import com.ibm.team.process.internal.common.rest.ExtensionDTO;
import com.ibm.team.process.internal.common.rest.InheritedPermissionsDTO;
import com.ibm.team.process.internal.common.rest.OperationBehaviorConfigurationDTO;
import com.ibm.team.process.internal.common.rest.PagedMembersDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationsForRoleDTO;
import com.ibm.team.process.internal.common.rest.PermissionsScopesForRoleDTO;
import com.ibm.team.process.internal.common.rest.ProcessAreaDTO;
import com.ibm.team.process.internal.common.rest.ProcessProviderContainerDTO;
import com.ibm.team.process.internal.common.rest.ProcessProviderContainerInfoDTO;
import com.ibm.team.process.internal.common.rest.ProjectAreaDTO;
import com.ibm.team.process.internal.common.rest.RemoteEnterpriseProcessStatusDTO;
import com.ibm.team.process.internal.common.rest.ResultSetDTO;
import com.ibm.team.process.internal.common.rest.TeamAreaDTO;
import com.ibm.team.process.internal.common.rest.TeamInvitationVariableDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;

/**
 * Interface for processService to define additional methods only used by Web UI
 */
public interface IProcessWebUIService extends IProcessRestService {
    
    /**
     * Get the list of permissions for a project or team contact item id
     */
    final static class ParmsGetConfiguration implements IParameterWrapper { 
    	
    	/**
    	 * Adds no members. It only gives AbstractConfigurationReader.Context a name under this
    	 * wrapper.
    	 */
    	public static interface Context extends AbstractConfigurationReader.Context {}
    	
        public String processAreaItemId;
        public int processAreaContext;
        public int context;
        public String contextId;
        /**
         * getOperationBehavior documents roleId as an optional filter on its results.
         */
        public String roleId;
        public String owningApplicationKey;
        public String processProviderUrl;
    }  
    
    /**
     * Return a set of members for a project area
     */
    final static class ParmsGetMembers implements IParameterWrapper { 
        public String processAreaItemId;
        /**
         * Both paging values are plain ints, so a new wrapper starts with 0 for each.
         */
        public int pageNum;
        public int pageSize;
        public String requestToken;        
    }
    
    /**
     * Return a Project Area including children for a given team area
     */
    final static class ParmsProcessAreaWithLimits implements IParameterWrapper { 
        public String processAreaItemId;
        /**
         * This is 0 when not set. The methods taking this wrapper document it as the limit applied
         * to the area and its child team areas.
         */
        public int maxMembers;
    }    
    
    /**
     * Return a list of locally configured process provider containers
     */
    final static class ParmsGetProcessProviderContainers implements IParameterWrapper {  
        /**
         * Optional filter value. Valid values are:
         * <ul>
         *      <li><b>applicationRootServicesUrl</b> show only those process providers hosted by services at this URL</li>
         *      <li><b>applicationRootServicesUrls</b> show only those process providers hosted at one of these 
         *      comma-delimited URLs</li>
         * </ul>
         */
        public String filter;
    }    
    
    /**
     * Return the detailed information about a locally configured process provider container based on its owning
     * application context path and provider's URL
     */
    final static class ParmsGetProcessProviderContainerInfo implements IParameterWrapper {  
        /*
         * The owning application's deployed context path
         */
        public String owningApplicationKey;
        
        /**
         * The process provider container's root services URL
         */
        public String providerRootServicesUrl;
    }

    /**
     * Return the list of access groups for the given owningApplicationKey.
     */
    final static class ParmsGetAccessGroupsPaged implements IParameterWrapper {
        /**
         * Both values start at 0 when not set.
         */
        public int pageNum;
        public int pageSize;
        /**
         * owningApplicationKey is the owning application's deployed context path, as
         * ParmsGetProcessProviderContainerInfo describes.
         */
        public String owningApplicationKey;
        
        /**
         * Optional filter value
         */
        public boolean hideArchived = false; // show archived by default, note they will be at the end.
        /**
         * The field initializers here are the values a new wrapper starts with, so archived groups
         * are shown unless a flag is set.
         */
        public boolean onlyArchived = false; // when set, show only archived groups.
        /**
         * Set this to false to include private groups.
         */
        public boolean hidePrivateGroup = true; // hide private group by default.
        public String nameFilter; // filter based on the name.
    }
    
    /**
     * Return the list of Available Project/Team Areas for Access Groups for the given owningApplicationKey.
     */
    final static class ParmsGetAvailableAccessGroups implements IParameterWrapper {
        public String owningApplicationKey;
        public String nameFilter;       // filter based on the name.
        /**
         * When the caller gives no value, this is 250.
         */
        public int maxResults = 250;
    }    

    /**
     * Create a new access group.
     * 
     * If this already exists then it will be updated. If archived then the default would be to restore, unless the currentState is included
     * and matches that of the state.
     */
    final static class ParmsPostAccessGroup implements IParameterWrapper{
        /**
         * An itemId matching an existing group makes the post an update, and an archived group is
         * restored by default. stateId carries the state the caller holds for that group.
         */
        public String itemId;
        public String stateId;
        public String owningApplicationKey;
        public String name;
        public String description;
        /**
         * A new group is non-private unless the request sets this.
         */
        public boolean privateGroup = false;
        /**
         * Entries are user, group or team area ids, matching the members list in
         * getAccessGroupByUUID.
         */
        public String[] members;
    }
    
    /**
     * Archives the access group.
     * 
     * If it is already archived then no action will occur. If it is not yet archived then the current state
     * is used to conform the current data is valid to proceed.
     */
    final static class ParmsArchiveAccessGroup implements IParameterWrapper{
        /**
         * The group is identified by item id alone. Archiving an already archived group has no
         * effect.
         */
        public String itemId;
    }
    
    /**
     * Restores the access group.
     * 
     * If it is already restored then no action will occur. If it is not yet restored then the current state
     * is used to conform the current data is valid to proceed. Note also this will also attempt to remove
     * all non-active members. If more than one, it will restore the first found in date order. Otherwise
     * an additional ParmsPostAccessGroup could be used for the caller to resolve the concerns.
     */
    final static class ParmsRestoreAccessGroup implements IParameterWrapper{
        /**
         * Restoring an already restored group has no effect. A restore also tries to drop members
         * that are no longer active.
         */
        public String itemId;
    }
    
    /**
     * Return the Access Group associated to the requested UUID
     */
    final static class ParmsGetAccessGroup implements IParameterWrapper {
        public String itemId;
        /**
         * The members list is left out unless this is set.
         */
        public boolean includeMembers = false; // hide members list
    }
    
    /**
     * This returns the configuration data value for the given key in the context of a project area
     * The key is one of those items reported in the map returned by getConfigurationDataDeclarations
     * or registered in the Process Extensions page.
	 *
	 */
	final static class ParmsGetConfigData implements IParameterWrapper {
		/**
		 * This names a project area, because configuration data is resolved in project area
		 * context.
		 */
		public String projectAreaUUID;
        /**
         * Several keys can be asked for in one call. Each is a key from
         * getConfigurationDataDeclarations or one registered on the Process Extensions page.
         */
        public String[] configurationDataIds;
	}

    /**
     * Method to retrieve the set of Process Area Hierarchies from the local JTS for Application Context
     */
    final static class ParmsGetProcessAreaHierarchies implements IParameterWrapper {
        public String owningApplicationKey;
        public String applicationRootServicesUrl;
        /**
         * This is false when not set, so archived areas are left out by default.
         */
        public boolean includeArchived;
    }
    
    /**
     * Return the application context that was published for a hierarchy child with the passed-in UUID.
     */
    final static class ParmsGetApplicationPublisher implements IParameterWrapper {
        public String owningApplicationKey;
    }

	/**
	 * Get the team area containers which the given user belongs to.
	 */
	final static class ParmsGetTeamAreasForUsers implements IParameterWrapper {
		/**
		 * The user uuids to get teams for
		 */
		public String[] userItemIds;
	}

    final static class ParmsGetConfiguredPermissionsScopes implements IParameterWrapper { 
    	/**
    	 * PROJECT and TEAM are the two values processAreaContext takes in this wrapper.
    	 */
    	public static final int PROJECT = 1;
    	public static final int TEAM = 2;
    	
    	// Indicates whether this parms wrapper is providing a project area item or a team area item.
    	// To parallel the list of permissions we are interested in retrieving the indicator is a context value 

    	public int processAreaContext;
        /**
         * Must name an item of the kind given by processAreaContext.
         */
        public String processAreaItemId;        
    }
    
    /**
     * Parameters for generating a team invitation from the generator
     *
     */
    final static class ParmsGetTeamInvitationFromGenerator implements IParameterWrapper {
		public String processAreaItemId;
		/**
		 * true means processAreaItemId names a team area. false means it names a project area.
		 */
		public boolean isTeamArea;
	}
    
    /**
     * This is the parameter object for IProcessService::getInheritedPermissions
     */
    final static class ParmsGetInheritedPermissions implements IParameterWrapper {
    	/**
    	 * The four activeScope arrays are parallel, so entry i of each describes the same scope.
    	 * With the sample values {1, 3}, {"ID01", "ID03"}, {true, false} and {false, true}, scope
    	 * ID01 (context 1) has defined permissions that can still change, and ID03 (context 3) has
    	 * none defined and is final.
    	 */
    	public String processAreaItemId;
    	
    	/** 
    	 * Indicates whether this parm wrapper is providing a project area item or a team area item.
    	 * The permissions to retrieve depend on this context.
    	 */
        public int processAreaContext;
        
        /**
         * roleId and owningApplicationKey play the same roles as in ParmsGetConfiguration.
         */
        public String roleId;
        public String owningApplicationKey;
        
        public String operationId;
        
        /**
         * This is a list of scope ids currently active on this area.
         */
        // {1, 3}
        public int[] activeScopeContexts;
        
        /**
         * This is a list of scope ids currently active on this area.
         */
          // {"ID01", "ID03"}
        public String[] activeScopeContextIds;
        
        /**
         * This is a list of active scope permission define status.
         * It should be the same order as activeScopeIds
         * If the ith entry of activePermissionDefined is true, that means the scope for activeScopeIds(i) has been defined.
         * If the ith entry of activePermissionDefined is false, that means the scope for activeScopeIds(i) has not been defined yet.
         */
        //  {true, false}
        public boolean[] activeScopePermissionDefined;
                
        /**
         * This is a list of active scope permission final status.
         * It should be the same order as activeScopeIds
         * If the ith entry of activePermissionFinal is true, that means the permission of scope for activeScopeIds(i) has been overidden and can no longer be changed.
         * If the ith entry of activePermissionFinal is false, that means the permission of scope for activeScopeIds(i) can still be changed.
         */
        //  {false, true}
        public boolean[] activeScopePermissionFinal;
    }
    
    /**
     * Get the list of permissions for a project or team contact item id
     */
    public PermissionConfigurationDTO[] getPermissions(ParmsGetConfiguration parms) throws TeamRepositoryException;

    /**
     * Return a paged set of members for a url (including personal). Refer to IProcessRestService for examples.
     */
    public PagedMembersDTO getMembersPaged(final ParmsGetMembers parms) throws TeamRepositoryException;
    
    /**
     * Return a team area with member counts based on passed in context and id.
     * The passed in team and child team areas will be limited to the passed in max children number
     */
    public ProjectAreaDTO getProjectAreaByUUIDWithLimitedMembers(final ParmsProcessAreaWithLimits parms) throws TeamRepositoryException;
    
    /**
     * Return a team area with member counts based on passed in context and id.
     * The passed in team and child team areas will be limited to the passed in max children number
     */
    public TeamAreaDTO getTeamAreaByUUIDWithLimitedMembers(final ParmsProcessAreaWithLimits parms) throws TeamRepositoryException;
    
	/** get Mailer Service Status     */
	public String getMailerServiceStatus();
    
    /** Return a list of locally configured process provider containers */
    public ProcessProviderContainerDTO[] getProcessProviderContainers(ParmsGetProcessProviderContainers parms) throws TeamRepositoryException;
    
    /** Return information about a given process provider container */
    public ProcessProviderContainerInfoDTO getProcessProviderContainerInfo(ParmsGetProcessProviderContainerInfo parms) throws TeamRepositoryException;

    /** Return the list of available access groups @see getAccessGroup for details on the DTO structure. */
    public ResultSetDTO getAccessGroupsPaged(ParmsGetAccessGroupsPaged parms) throws TeamRepositoryException;
    
    /** Return the list of available access groups @see getAccessGroup for details on the DTO structure. */
    public ResultSetDTO getAvailableAccessGroups(ParmsGetAvailableAccessGroups parms) throws TeamRepositoryException;
    
    /** Create or update an access group @see getAccessGroup for details on the DTO structure. */
    public AccessGroupDTO postAccessGroup(ParmsPostAccessGroup parms) throws TeamRepositoryException;

    /** Archive the requested access group */
    public String postArchiveAccessGroup(ParmsArchiveAccessGroup parms) throws TeamRepositoryException;
    
    /** Restore the requested access group */
    public String postRestoreAccessGroup(ParmsRestoreAccessGroup parms) throws TeamRepositoryException;

    /**
     * Return the Access Group associated to the requested UUID
     * 
     *  GET - {ctx}/service/com.ibm.team.process.internal.common.service.IProcessRestServiceParmsGetAccessGroup
     * 
     * {
     *      @code { 
     *      comment: 'itemId is the Shared model UUID of this record and owningApplicationId is the LOCAL JTS application context path'
     *      itemId: 'fsdlghsdlghs',
     *      stateId: '-dfhgdlf',
     *      auditable: {
     *          created: long, // date time in millis from 1970
     *          creator: {
     *              name: ...,
     *              userId: ...,
     *              itemId: ...,
     *              stateId: ...
     *          }
     *      },
     *      owningApplicationId: 'web',
     *      name: '...',
     *      description: '...',
     *      memberTypes: [ 'user', 'group', 'team_area' ],
     *      members: [ 'userid' | 'groupid' | 'teamareaid' ]
     *  }
     * 
     * @param parms is a ParmsGetAccessGroup
     * @return AccessGroupDTO
     */
    public AccessGroupDTO getAccessGroupByUUID(ParmsGetAccessGroup parms) throws TeamRepositoryException;
    
    /**
     * Returns the details for a Remote Enterprise Process if available.
     * @return RemoteEnterpriseProcessStatus
     */
    public RemoteEnterpriseProcessStatusDTO getRemoteEnterpriseProcessUpdateStatus(IProcessRestService.ParmsUUID parms) throws TeamRepositoryException;

    /**
     * This returns the configuration data value for the given key in the context of a project area
     * The key is one of those items reported in the map returned by getConfigurationDataDeclarations
     * or registered in the Process Extensions page.
	 *
	 */
	public String getConfigurationData(ParmsGetConfigData parms) throws TeamRepositoryException;
    
    /**
     *  This returns the configuration data declarations
     *   key : processItemType
     *   value : collection as JSON.  For example:
     *      {
     *      field: 'configId',       // internal field that would be cached with each row
     *      id: 'role',              // unique ID of the definition
     *      actionId: 'role'         // if the configuration data were selected, show this role action
     *      scope: 'project',        // the project/team re-use scope for cached data
     *      dynamicRoles: [ 'myTeam.leads ]    // the dynamic roles relative to which this condition is analyzed
     *      display:                 // Description of how to display 
     *      {
     *          shortClientString: '', // label to follow icon
     *          icon: 'css',         // icon to indicate data such as role
     *          clientString: '',    // The description/label to display for 
     *          detailedHelpText: '', // The full rich text description
     *      }
     *      allowedValues: []        // Set of missing permission settings
     *  } 
     */
    public String getConfigurationDataDeclarations() throws TeamRepositoryException;

    /** Return the list of available project area hierarchies that are associated to the given owning application context. */
    public ProcessAreaDTO[] getProcessAreaHierarchiesWithApplicationContext(ParmsGetProcessAreaHierarchies parms) throws TeamRepositoryException;
    
    /**
     * Return the application context that was published for a hierarchy child with the passed-in UUID.
     */
    public String getApplicationPublisher(ParmsGetApplicationPublisher parms) 
        throws TeamRepositoryException;	
    
	/** 
	 * Get the team area containers which the given user belongs to.
	 */
	public ResultSetDTO getTeamAreasForUsers(ParmsGetTeamAreasForUsers parms) 
	    throws TeamRepositoryException;
	
    /**
     * Get the list of (manageable and viewable) operation behaviors for a project or team contact item id
     * 
     * Optionally filter by passing in the roleId and operationId
     */
    public OperationBehaviorConfigurationDTO[] getOperationBehavior(ParmsGetConfiguration parms) throws TeamRepositoryException;
    
    /**
     * Returns the operation behaviour extensions visible on the current process area's development line.
     */
    public ExtensionDTO[] getOperationBehaviorExtensions(IProcessRestService.ParmsGetExtensions parms) throws TeamRepositoryException;
    
    /**
     * Takes the same wrapper as getPermissions and getOperationBehavior.
     */
    public PermissionConfigurationsForRoleDTO[] getPermissionsForAllRoles(ParmsGetConfiguration parms) throws TeamRepositoryException;
    
    /** 
     * Get the list of permission scopes configured for the project or team area. This implies what scope has been defined in this area, including within team templates.
     * DTO: PermissionsScopesForRoleDTO, the role is actually ignored and permissions belong to all roles
     */
    public PermissionsScopesForRoleDTO[] getConfiguredPermissionsScopes(ParmsGetConfiguredPermissionsScopes parms)throws TeamRepositoryException;
    
    /**
     * Return the list of predefined variables for team invitation generator
     * @return TeamInvitationVariableDTO[]
     * @throws TeamRepositoryException
     */
    public TeamInvitationVariableDTO[] getTeamInvitationPredefinedVariables()throws TeamRepositoryException;
    
    /**
     * Return the initial mutual trust IServiceContext. Call this function before any user
     * authentication has been done.
     * @return IServiceContext
     */
    public IServiceContext getServiceContext();
    
    /**
	 * Generates a token from the template in the following order:
	 * 	DefaultTeamCandidatesInvitationGenerator
	 *  attributes of the processArea, process providers and server properties
	 * @return String
	 * @throws TeamRepositoryException 
	 */
	public String getTeamInvitationFromGenerator(ParmsGetTeamInvitationFromGenerator parms) throws TeamRepositoryException;

	/*
	 * Calculate permissions that are inherited by scopes which have no user defined, overridden permissions.
	 */
	public InheritedPermissionsDTO getInheritedPermissions(ParmsGetInheritedPermissions parms) throws TeamRepositoryException;
	
	/**
	 * The state of configuration management support in the Process Service.
	 * <p>
	 * This returns value true if all YAML process content providers support configuration management 
	 * and as a result Process Check-in/Check-out operations can appear in get operations in  
	 * ITeamProcessClient apis.
	 *
	 * @return true if save/edit of project process operations can be achieved. 
	 * false if not.
	 */
	public boolean getIsConfigurationManagementSupported();
	
	/**
	 * This will return a DevelopmentLine associated to the development line assigned to a team area.
	 */
	public DevelopmentLineDTO getTeamAreaDevelopmentLine(IProcessRestService.ParmsGetDevelopmentLines parms) throws TeamRepositoryException;

}
