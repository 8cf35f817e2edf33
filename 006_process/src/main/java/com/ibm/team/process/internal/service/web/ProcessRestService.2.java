package com.ibm.team.process.internal.service.web;
import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamData;
import com.ibm.team.process.internal.common.ProcessDefinitionTranslation;
import com.ibm.team.process.internal.common.ProcessDescription;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.RolePersistence;
import com.ibm.team.process.internal.common.TranslationEntry;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.rest.ContributorDTO;
import com.ibm.team.process.internal.common.rest.DevelopmentLineDTO;
import com.ibm.team.process.internal.common.rest.ProcessDefinitionDTO;
import com.ibm.team.process.internal.common.rest.ProcessProviderDTO;
import com.ibm.team.process.internal.common.rest.ProcessRoleDTO;
import com.ibm.team.process.internal.common.rest.ProjectAreaDTO;
import com.ibm.team.process.internal.common.rest.ProjectLinkDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.util.AbstractProcess;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Provides the implementation of a REST service for use by web clients.
 */
public class ProcessRestService extends AbstractService implements IProcessRestService {

    /**
     * Builds the web DTO for a project area. When includeDetail is false, it fills only identity,
     * visibility, description and links, and skips license, process, roles, members, admins and
     * timeline. When userId is null, the "my project area" flag is left unset.
     */
    private ProjectAreaDTO projectAreaToDTO(IProjectArea projectArea, boolean includeDetail, String userId) throws TeamRepositoryException {
		ProjectAreaDTO projectAreaDTO = RestFactory.eINSTANCE.createProjectAreaDTO();
		IServerProcess serverProcess = getProcessServerService().getServerProcess(projectArea);
		projectAreaDTO.setItemId(projectArea.getItemId().getUuidValue());
		projectAreaDTO.setStateId(projectArea.getStateId().getUuidValue());
		projectAreaDTO.setArchived(projectArea.isArchived());
		// These flags come only from the ProjectArea implementation class, so any other
		// IProjectArea implementation fails this cast.
		projectAreaDTO.setPublicVisible(((ProjectArea)projectArea).isInternalPublic());
		projectAreaDTO.setMemberVisible(((ProjectArea)projectArea).isInternalVisibleToMembers());
		projectAreaDTO.setSpecificUserVisible(((ProjectArea)projectArea).isInternalVisibleToAccessList());
		projectAreaDTO.setName(projectArea.getName());
        //Set the locale used in the Project Area
        if (((ProjectArea)projectArea).getLocale() != null) {
        		projectAreaDTO.setLocale(((ProjectArea)projectArea).getLocale());
        }	
		projectAreaDTO.setInternalIsProcessProvider(((ProjectArea)projectArea).isProcessProvider());
		if (userId != null) {
			IContributorHandle authContribHandle = getContributorService().fetchContributorByUserId(userId);
			IContributor authContrib = (IContributor) getRepoItemService().fetchItem(authContribHandle, IRepositoryItemService.COMPLETE);
			ITeamArea[] teamAreas = getProcessService().findTeamAreas(authContrib, (IProjectAreaHandle) projectArea.getItemHandle(), null);
			// The area counts as the user's if they are a direct member or belong to at least one
			// team area in this project area. Team areas are looked up even when direct membership
			// already decides it.
			projectAreaDTO.setMyProjectArea(projectArea.hasMember(authContribHandle) || teamAreas.length > 0);
		}
		IDescription projectAreaDescription = projectArea.getDescription();
		if(projectAreaDescription!=null){
			projectAreaDTO.setSummary(projectAreaDescription.getSummary());
			IContent details = projectAreaDescription.getDetails();
			if (details != null) {		
			    ByteArrayOutputStream stream = new ByteArrayOutputStream();
			    getContentService().retrieveContent(details, stream);
                try {
                    // The content bytes are decoded as UTF-8.
                    projectAreaDTO.setDescription(stream.toString("UTF-8")); //$NON-NLS-1$
                }
                catch (UnsupportedEncodingException e) {
                    projectAreaDTO.setDescription(stream.toString());
                }
			} 
			else {
			    projectAreaDTO.setDescription("");
			}
			
		}
		else{
			// With no description, both fields are set to empty strings rather than left null.
			projectAreaDTO.setSummary("");
			projectAreaDTO.setDescription("");
		}
		
		IProjectLinkHandle[] projectLinks = projectArea.getProjectLinks();
		List linkDTOS = new ArrayList();
		for(IProjectLinkHandle curHandle:projectLinks){
			IProjectLink projectLink = (IProjectLink)getRepoItemService().fetchItem(curHandle, IRepositoryItemService.COMPLETE);
			linkDTOS.add(projectLinkToDTO(projectLink));
		}
		
		// Links are sorted by label and fetched even without includeDetail.
		projectAreaDTO.getProjectLinks().addAll(sortProjectLinkDTOs(linkDTOS));

		if(includeDetail){
			
			String licenseInfo = getProcessAuthoringLicenses();
			projectAreaDTO.setLicenseInformation(licenseInfo);
			
			// The content path is set only when it is non-empty, so an empty path leaves the DTO
			// field unset.
			if ((projectArea.getProcessContentPath() != null) && (projectArea.getProcessContentPath().length() > 0)) {
				projectAreaDTO.setContentPath(projectArea.getProcessContentPath());
			}
			
			// get the local process definition (if any)
			ProcessDescription processDescription = ((ProjectArea)projectArea).getInternalProcessDescription();
			
			if (processDescription != null) {
				ProcessDefinitionDTO processDefDTO = RestFactory.eINSTANCE.createProcessDefinitionDTO();
				processDefDTO.setName(processDescription.getName());
				// local process won't have a process definition
				if (projectArea.getProcessDefinition() != null) {
						// Only set when a definition exists. A local process leaves the item id
						// empty.
						processDefDTO.setItemId(projectArea.getProcessDefinition().getItemId().getUuidValue());
				}
				processDefDTO.setSummary(processDescription.getDescSummary());			
				IContent details = processDescription.getDescDetails();			
				if (details != null) {		
				    ByteArrayOutputStream stream = new ByteArrayOutputStream();
				    getContentService().retrieveContent(details,stream);
                    try {
                        processDefDTO.setDetails(stream.toString("UTF-8")); //$NON-NLS-1$
                    }
                    catch (UnsupportedEncodingException e) {
                        processDefDTO.setDetails(stream.toString());
                    }
				} 		
				
				
				IRole[] roles = serverProcess.getRoles(projectArea);
				// The project area's own roles are passed as defined.
				addProcessRoles(processDefDTO.getRoles(), roles, true);
				
				projectAreaDTO.setProcessDTO(processDefDTO);
			}
			
			
			IProjectAreaHandle providerHandle = ((ProjectArea)projectArea).getProcessProvider();
			if (providerHandle != null) {
				IProjectArea processProvider = (IProjectArea) getRepoItemService().fetchItem(providerHandle, IRepositoryItemService.COMPLETE);
				ProcessProviderDTO providerDTO = RestFactory.eINSTANCE.createProcessProviderDTO();
				providerDTO.setName(processProvider.getName());
				providerDTO.setItemId(processProvider.getItemId().getUuidValue());
				providerDTO.setSummary(processProvider.getProcessSummary());
				
				// Role definitions are read from the compiled process XML stored in this area's
				// process data. They are added before the server roles, so when ids collide the
				// entry marked as defined wins.
				IContent xmlContent = (IContent) projectArea.getProcessData().get("com.ibm.team.internal.process.compiled.xml"); //$NON-NLS-1$
				String xmlSource = createStringFromContent(xmlContent);
				ProcessSpecificationModel model = createProcessSpecificationModel(xmlSource);
				IRole[] definedRoles = model.getRoleDefinitions();
				addProcessRoles(providerDTO.getRoles(), definedRoles, true);
				
				// Only roles the compiled XML lacks are added here, and they are marked as not
				// defined, because addProcessRoles skips ids already in the list.
				IRole[] roles = serverProcess.getRoles(projectArea);
				addProcessRoles(providerDTO.getRoles(), roles, false);			
				
				projectAreaDTO.setProcessProviderDTO(providerDTO);
			}
			
			
			IContributorHandle[] members = projectArea.getMembers();
			List memberDTOs = new ArrayList();
			for(IContributorHandle curHandle:members){
				IContributor contrib = (IContributor)getRepoItemService().fetchItem(curHandle, IRepositoryItemService.COMPLETE);
				memberDTOs.add(contribToDTO(contrib, serverProcess, projectArea));
			}
			projectAreaDTO.getMembers().addAll(sortContribDTOs(memberDTOs));

			IContributorHandle[] admins = projectArea.getAdministrators();
			List adminDTOs = new ArrayList();
			for(IContributorHandle curHandle:admins){
				IContributor contrib = (IContributor)getRepoItemService().fetchItem(curHandle, IRepositoryItemService.COMPLETE);
				adminDTOs.add(contribToDTO(contrib, serverProcess, projectArea));
			}
			projectAreaDTO.getAdmins().addAll(sortContribDTOs(adminDTOs));

			
			
			IDevelopmentLineHandle projectTimeline = projectArea.getProjectDevelopmentLine();
			if(projectTimeline!=null){
				DevelopmentLineDTO projectTimelineDTO = createDevelopmentLineDTO(projectTimeline);
				projectAreaDTO.setTimeline(projectTimelineDTO);
			}
		
		}
		return projectAreaDTO;

	}

	/**
	 * Appends a DTO for each role whose id is not already in existingRoles, so the first list to
	 * supply an id decides its fields. A role with id "default" is always inserted at index 0 and
	 * marked not defined, whatever the flag says.
	 */
	private void addProcessRoles(List existingRoles, IRole[] roles, boolean defined) {
		for (int j=0; j < roles.length; j++) {
			if (!containsRole(existingRoles, roles[j])) {
				ProcessRoleDTO roleDTO = RestFactory.eINSTANCE.createProcessRoleDTO();
				roleDTO.setId(roles[j].getId());
				setRoleLabelInDTO(roleDTO, roles[j]);
				roleDTO.setDescription(roles[j].getDescription());
				roleDTO.setCardinality(roles[j].getCardinality());
				roleDTO.setDefined(defined);
				// The default role is always listed first and marked as not defined
				if (roleDTO.getId().equals("default")) { //$NON-NLS-1$
					roleDTO.setDefined(false);
					existingRoles.add(0, roleDTO);
				}
				else {
					existingRoles.add(roleDTO);
				}
			}
		}
	}

	/**
	 * Linear search that matches by role id only. Label, description and cardinality are not
	 * compared.
	 */
	private boolean containsRole(List roles, IRole role) {
		Iterator iter = roles.iterator();
		while (iter.hasNext()) {
			ProcessRoleDTO existingRole = (ProcessRoleDTO) iter.next();
			if (role.getId().equals(existingRole.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Converts a {@link String} into a {@link Locale}.
	 *
	 * @param localeString The {@link String} to be converted.
	 *
	 * @param splitter The separator between the parts of the locale.
	 *
	 * @return The {@link Locale} based on {@code localeString}.
	 */
	private Locale stringToLocale(final String localeString, final String splitter) {
	    String language = null;
	    String country = null;
	    String variant = null;
	    // The limit of 3 keeps any further separators in the variant. For example, "en_US_X_Y"
	    // gives language "en", country "US" and variant "X_Y", while "en" gives "en", "" and "".
	    // The splitter is treated as a regular expression.
	    String[] splits = localeString.split(splitter, 3);
	    if (splits.length < 3) {
	        variant = "";
	    } else {
	        variant = splits[2];
	    }
	    if (splits.length < 2) {
	        country = "";
	    } else {
	        country = splits[1];
	    }
	    language = splits[0];
	    return new Locale(language, country, variant);
	}

	/**
	 * This method converts translatable process definitions into DTO objects.
	 *
	 * @param processDefinitionHandleList the {@link List} of process definition handles to be converted into DTOs.
	 *
	 * @return the resulting DTOs.
	 *
	 * @throws TeamRepositoryException if there is something wrong with the process definition handles.
	 */
	private List processDefinitionsToDTOs(final List processDefinitionHandleList) throws TeamRepositoryException {
	    //Convert them to an array
        final IProcessDefinitionHandle[] processDefinitionHandles = (IProcessDefinitionHandle[]) processDefinitionHandleList.toArray(new IProcessDefinitionHandle[processDefinitionHandleList.size()]);

        //Get the process definition translations
	    final ProcessDefinitionTranslation[] processDefinitionTranslations = getProcessDefinitionTranslationService().fetchWithTranslations(processDefinitionHandles);
	    
	    // Only the first client locale is used. It sets the language in which locale display names
	    // are written.
	    final Locale clientLocale = (Locale) getClientLocales().nextElement();

	    final List processDefinitionDTOs = new ArrayList();
	    // One DTO is produced per translation, in the order the translation service returns them.
	    for (int i = 0; i < processDefinitionTranslations.length; i++) {
	        final ProcessDefinitionDTO processDefDTO = RestFactory.eINSTANCE.createProcessDefinitionDTO();
	        //These strings will look like "defaultLocale" or "en_US"
            final List internalTranslationEntries = processDefinitionTranslations[i].getInternalTranslationEntries();
            for (final Iterator iterator = internalTranslationEntries.iterator(); iterator.hasNext();) {
                final TranslationEntry entry = (TranslationEntry) iterator.next();
                //The entry in the default language is marked with "defaultLocale"
                if ("defaultLocale".equals(entry.getLocale())) { //$NON-NLS-1$
                    processDefDTO.setDefaultName(entry.getName());
                    processDefDTO.setDefaultSummary(entry.getSummary());
                    continue;
                }
                //Locales are lowercased and joined by dashes ("-") rather than underscores ("_")
                final String locale = entry.getLocale().toLowerCase().replaceAll("_", "-"); //$NON-NLS-1$ //$NON-NLS-2$
                processDefDTO.getSupportedLocales().add(locale);
                //Display the name of the locale in the client's locale
                processDefDTO.getDisplayableLocales().add(stringToLocale(entry.getLocale(),"_").getDisplayName(clientLocale)); //$NON-NLS-1$
                processDefDTO.getTranslatedNames().add(entry.getName());
                processDefDTO.getTranslatedSummaries().add(entry.getSummary());
            }
	        final IProcessDefinition processDefinition = processDefinitionTranslations[i].getProcessDefinition();

	        processDefDTO.setName(processDefinition.getName());
	        processDefDTO.setItemId(processDefinition.getItemId().getUuidValue());
	        processDefDTO.setStateId(processDefinition.getStateId().getUuidValue());
	        processDefDTO.setProcessId(processDefinition.getProcessId());
	        final IDescription processDescription = processDefinition.getDescription();
	        if (processDescription != null) {
	            processDefDTO.setSummary(processDescription.getSummary());
	            final IContent details = processDescription.getDetails();
	            if (details != null) {        
	                final ByteArrayOutputStream stream = new ByteArrayOutputStream();
	                getContentService().retrieveContent(details,stream);
	                try {
	                    processDefDTO.setDetails(stream.toString("UTF-8")); //$NON-NLS-1$
	                }
	                catch (final UnsupportedEncodingException e) {
	                    processDefDTO.setDetails(stream.toString());
	                }
	            }
	        }
	        processDefinitionDTOs.add(processDefDTO);
	    }
	    return processDefinitionDTOs;
	}

    private ContributorDTO contribToDTO(IContributor contrib) throws TeamRepositoryException{
   		return contribToDTO(contrib, null, null);
    }
    
    private ContributorDTO contribToDTO(IContributor contrib, IServerProcess serverProcess, IProcessArea processArea) throws TeamRepositoryException{
		ContributorDTO contribDTO = RestFactory.eINSTANCE.createContributorDTO();
		contribDTO.setName(contrib.getName());
		contribDTO.setEmailAddress(contrib.getEmailAddress());
		contribDTO.setUserId(contrib.getUserId());
		contribDTO.setItemId(contrib.getItemId().getUuidValue());
		contribDTO.setArchived(contrib.isArchived());
		
		
		// When serverProcess is non-null, processArea must be non-null too. The single-argument
		// overload passes null for both and yields no roles.
		if (serverProcess != null) {
			ITeamData teamData = processArea.getTeamData();
			
			// Persisted role data for this contributor in the team data. When it is absent, only
			// the default role is listed.
			String roleData = RolePersistence.getPersistentRoleData(teamData, contrib);
			if (roleData != null) {
				// The stored role data is resolved against the area's current roles.
				RolePersistence rolePersistence = new RolePersistence(serverProcess.getRoles(processArea));
				IRole[] roles = rolePersistence.deserialize(roleData);
				if (roles != null) {
					for (int j=0; j < roles.length; j++) {
						IRole aRole = roles[j];
						ProcessRoleDTO roleDTO = createRoleDTO(aRole);
						contribDTO.getProcessRoles().add(roleDTO);
					}
				}
			}
			
			// The default role is always appended last, even when the stored roles already include
			// it.
			contribDTO.getProcessRoles().add(createRoleDTO(AbstractProcess.fgDefaultRole));
		}
		return contribDTO;
	}

	private ProcessRoleDTO createRoleDTO(IRole aRole) {
		ProcessRoleDTO roleDTO = RestFactory.eINSTANCE.createProcessRoleDTO();
		roleDTO.setDescription(aRole.getDescription());
		roleDTO.setId(aRole.getId());
		setRoleLabelInDTO(roleDTO, aRole);
		roleDTO.setCardinality(aRole.getCardinality());
		return roleDTO;
	}
    
    private ProjectLinkDTO projectLinkToDTO(IProjectLink projectLink) throws TeamRepositoryException {
		ProjectLinkDTO projectLinkDTO = RestFactory.eINSTANCE.createProjectLinkDTO();
		projectLinkDTO.setLabel(projectLink.getLabel());
		projectLinkDTO.setLinkType(projectLink.getLinkType());
		projectLinkDTO.setTargetConsumerRegistryURL(projectLink.getTargetConsumerRegistryUrl());
		projectLinkDTO.setTargetURL(projectLink.getTargetUrl());
		projectLinkDTO.setTargetServicesURL(projectLink.getTargetServicesUrl());
		projectLinkDTO.setItemId(projectLink.getItemId().getUuidValue());
		return projectLinkDTO;
	}

	/**
	 * IRole2 supplies a display label. Other roles fall back to showing their id.
	 */
	private void setRoleLabelInDTO(ProcessRoleDTO roleDTO, IRole role) {
		if (role instanceof IRole2) {
			roleDTO.setLabel(((IRole2) role).getRoleLabel());
		} else {
			roleDTO.setLabel(role.getId());
		}
	}

	/**
	 * Sorts in place and returns the same list. The ordering is case-sensitive String.compareTo,
	 * so uppercase names sort before lowercase ones.
	 */
	private List sortContribDTOs(List contributors) {
		Collections.sort(contributors, new Comparator(){
			public int compare(Object o1, Object o2) {
				ContributorDTO a = (ContributorDTO) o1;
				ContributorDTO b = (ContributorDTO) o2;
				return a.getName().compareTo(b.getName());
			}
		});
		return contributors;
	}
	/**
	 * Sorts in place by label with case-sensitive String.compareTo and returns the same list.
	 */
	private List sortProjectLinkDTOs(List projectLinks) {
		Collections.sort(projectLinks, new Comparator(){
			public int compare(Object o1, Object o2) {
				ProjectLinkDTO a = (ProjectLinkDTO) o1;
				ProjectLinkDTO b = (ProjectLinkDTO) o2;
				return a.getLabel().compareTo(b.getLabel());
			}
		});
		return projectLinks;
	}

}
