/*
 * Builds the flat list of permission settings for one role in a process area. getPermissions loads
 * the area's configuration content, decodes it as UTF-8 and parses it into a model. It then asks
 * the subclass for the role element and walks that role's operations and nested actions. While
 * walking, it keeps a stack of ids whose joined path is matched against the extension-declared
 * permissions, flattened into a map by id. Subclasses supply the process area, the content, the
 * model and the role lookup.
 */
package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.common.IIterationConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.settings.OperationPermissionsConfiguration;
import com.ibm.team.process.internal.common.model.settings.PermissionActionElement;
import com.ibm.team.process.internal.common.model.settings.PermissionsRoleElement;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationDTO;
import com.ibm.team.process.internal.common.rest.PermissionDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.util.PermissionPath;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public abstract class AbstractPermissionReader {
	
	/**
	 * An action with this id subsumes its sibling actions, so the siblings are not listed one by
	 * one.
	 */
	private final static String ANY_ACTION = "any"; //$NON-NLS-1$
	private final static String UTF8 = "UTF-8"; //$NON-NLS-1$
	
	private IProcessExtensionData fProcessExtensions;
	private IRepositoryItemService fRepositoryItemService;
	private IContentService fContentService;
	private IQueryService fQueryService;
	private IProcessService fProcessService;
	
	public AbstractPermissionReader(IRepositoryItemService repositoryItemService, IContentService contentService, IQueryService queryService, IProcessService processService, IProcessExtensionData processExt) {
		fRepositoryItemService = repositoryItemService;
		fContentService = contentService;
		fProcessExtensions = processExt;
		fQueryService = queryService;
		fProcessService = processService;
	}

	/**
	 * Returns an empty array when the area has no configuration content or the subclass finds no
	 * role. initialize reports a parse failure by returning the exception rather than throwing it,
	 * so it is checked and wrapped here. getProcessArea is called again inside
	 * getPermissionExtensions.
	 */
	public PermissionConfigurationDTO[] getPermissions(IProcessRestService.ParmsGetPermissions parms) throws TeamRepositoryException {
		
		IContent config =  getConfigurationContent(getProcessArea(parms));
		if (config != null) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			getContentService().retrieveContent(config, os);
			try {
				String content = convertStreamToString(os);
				AbstractModel configModel = getConfigurationModel();
				Exception exc = configModel.initialize(content);
				if (exc != null) {
					throw new TeamRepositoryException(Messages.getClientString("AbstractPermissionReader.ConfiguratiomModelInitializationFailure"), exc); //$NON-NLS-1$
				}
				PermissionsRoleElement role = getRoleElement(parms, configModel);
				if (role != null) {
					return processPermissions(getPermissionExtensions(parms, fProcessExtensions), role);
				}
				
			} catch (UnsupportedEncodingException e) {
				throw new TeamRepositoryException(Messages.getClientString("AbstractPermissionReader.ConfiguratiomModelInitializationFailure"), e); //$NON-NLS-1$
			}	
		} 
		return new PermissionConfigurationDTO[0];
	}
	
	/**
	 * Protected so subclasses can decode the buffered bytes in another way.
	 */
	protected String convertStreamToString(ByteArrayOutputStream os) throws UnsupportedEncodingException {
		return os.toString(UTF8);
	}
	
	protected abstract IContent getConfigurationContent(IProcessArea area) throws TeamRepositoryException; 
	
	protected abstract AbstractModel getConfigurationModel();
	
	protected abstract PermissionsRoleElement getRoleElement(IProcessRestService.ParmsGetPermissions parms, AbstractModel configModel);
	
	protected IContentService getContentService() {
		return fContentService;
	}
	
	protected IRepositoryItemService getRepoItemService() {
		return fRepositoryItemService;
	}
	
	/**
	 * Path segments are matched against iteration ids from the roots down, e.g. path "r/s" finds
	 * the root with id "r" and then searches its children for "s". The first iteration whose id
	 * matches at each level is taken. The result is null for an empty path or when any segment has
	 * no match.
	 */
	protected IIterationConfiguration findIteration(IIterationConfiguration[] rootIters, PermissionPath name) {
		if (name.segmentCount() > 0) {
			String iterName = name.segment(0);
			name = name.removeFirstSegments(1);
			for (int i =0; i < rootIters.length; i++) {
				if (iterName.equals(rootIters[i].getId())) {
					if (name.segmentCount() > 0) {
						
						return findIteration(rootIters[i].getChildIterations(), name);
					} else {
						return rootIters[i];
					}
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	/**
	 * Always throws, naming the numeric context in the message; subclasses call it for contexts
	 * they cannot serve.
	 */
	protected void handleInvalidPermissionContext(IProcessRestService.ParmsGetPermissions parms) {
		throw new IllegalArgumentException(NLS.bind(Messages.getClientString("AbstractPermissionReader.FailureToRetrievePermissions"),  //$NON-NLS-1$
        		new Integer(parms.context)));
	}
	
	/**
	 * Context 1 asks for project permissions and contexts 2 to 5 ask for team permissions; any
	 * other value throws IllegalArgumentException. A new extension reader is built for each call.
	 */
	private PermissionDTO[] getPermissionExtensions(IProcessRestService.ParmsGetPermissions parms, IProcessExtensionData processExtensions) throws TeamRepositoryException {
			
		switch(parms.context) {
		case 1:
			return new PermissionExtensionDataReader(processExtensions, fRepositoryItemService, fContentService, fQueryService, fProcessService, getProcessArea(parms)).getProjectPermissions();
		case 2:
		case 3:
		case 4:
		case 5:
			return new PermissionExtensionDataReader(processExtensions, fRepositoryItemService, fContentService, fQueryService, fProcessService, getProcessArea(parms)).getTeamPermissions();	
		default:
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("AbstractPermissionReader.FailureToRetrievePermissionExtensions"),  //$NON-NLS-1$
	        		new Integer(parms.context)));
		}

	}
	
	protected abstract IProcessArea getProcessArea(IProcessRestService.ParmsGetPermissions parms) throws TeamRepositoryException;
	
	/**
	 * The map holds every extension permission and all nested items, keyed by id; when an id
	 * repeats, the entry added last wins. Each operation starts with an empty stack, so every path
	 * begins with the operation id.
	 */
	private PermissionConfigurationDTO[] processPermissions(PermissionDTO[] permissionExtensions, PermissionsRoleElement role) {
		LinkedList<PermissionConfigurationDTO> configurationDTOs = new LinkedList<PermissionConfigurationDTO>();
		if (role != null) {
			HashMap<String,PermissionDTO> permissionsDTOMap = new HashMap<String,PermissionDTO>();
			for(PermissionDTO permissionDTO : permissionExtensions) {
				permissionsDTOMap.put(permissionDTO.getId(), permissionDTO);
				createPermissionsMap(permissionDTO.getItems(), permissionsDTOMap);
			}			
			
			for(OperationPermissionsConfiguration op : role.getOperations()) {
				Stack<String> stack = new Stack<String>();	
				processOperation(op, stack, configurationDTOs, permissionsDTOMap);
			}
		} 
		return configurationDTOs.toArray(new PermissionConfigurationDTO[configurationDTOs.size()]);
	}

	/**
	 * There are three cases. An operation with no actions gives one disabled entry. One with an
	 * "any" action gives one enabled entry, and its actions are not visited. Otherwise an
	 * operation entry is added only if it is final or has a description, and then each action is
	 * walked under the path "op/action".
	 */
	private void processOperation(OperationPermissionsConfiguration op, Stack<String> stack, List<PermissionConfigurationDTO> configurationDTOs, HashMap<String,PermissionDTO> permissionsDTOMap) {
		// if there is an any in an action of an operation then the any subsumes any other actions
		if (op.getActions().length > 0) {
			if (op.getAction(ANY_ACTION) == null) {
				// only add permission for the operation if it might be possible to have a denial
				if (op.isFinal() || op.getDescription() != null) {
		    		PermissionConfigurationDTO config = createPermissionConfigurationDTO(op, false);	
		    		configurationDTOs.add(config);							
				}
				
				// Each push is paired with a pop, so the stack always spells the path of the
				// action being visited.
				stack.push(op.getId());
				for (PermissionActionElement action : op.getActions()) {
					stack.push(action.getId());
					processAction(action, stack, configurationDTOs, permissionsDTOMap);
					stack.pop();
				}
			} else {
	    		PermissionConfigurationDTO config = createPermissionConfigurationDTO(op, true);	
	    		configurationDTOs.add(config);	
			}
	
		} else {
    		PermissionConfigurationDTO config = createPermissionConfigurationDTO(op, false);	
    		configurationDTOs.add(config);			
		}

	}
	
	/**
	 * A leaf's path is looked up in the extension map, and unknown paths add nothing. A parent
	 * with an "any" child gives one enabled entry for the parent path instead of visiting its
	 * children. Otherwise each child is visited with its id pushed.
	 */
	private void processAction(PermissionActionElement a, Stack<String> stack, List<PermissionConfigurationDTO> configurationDTOs, HashMap<String,PermissionDTO> permissionsDTOMap) {
		// if there is an any in an child action then we just need to remove the children
		if (a.getChildren().length > 0) {
			if (a.getAction(ANY_ACTION) == null) {
				for (PermissionActionElement a2 : a.getChildren()) {
					stack.push( a2.getId());
					processAction(a2, stack, configurationDTOs, permissionsDTOMap);
					stack.pop();
				}
			} else {
				PermissionConfigurationDTO config = RestFactory.eINSTANCE.createPermissionConfigurationDTO();
				config.setId(createPath(stack));
				// denial of an any is not supported
				config.setEnabled(true);
				configurationDTOs.add(config);						
			}
						
		} else {
			String configId = createPath(stack);
			PermissionConfigurationDTO config = RestFactory.eINSTANCE.createPermissionConfigurationDTO();
			config.setId(configId);
			PermissionDTO permission = permissionsDTOMap.get(configId);
			if (permission != null) {
				// if there are no children then the denial can't be enabled
				if (permission.getItems().size() > 0) {
					config.setEnabled(false);
				} else {
					config.setEnabled(true);
				}
				configurationDTOs.add(config);
			}
		}
	}
	
	
	/**
	 * Stack iterates from bottom to top, so segments follow push order: pushing "op" and then
	 * "act" appends "op" first and "act" second.
	 */
	private String createPath(Stack<String> stack) {
		PermissionPath path = new PermissionPath();
		Iterator<String> iter = stack.iterator();
		while (iter.hasNext()) {
			path = path.append(iter.next());
		}
		return path.toString();
	}
	
	
	
	/**
	 * The list is raw and each element is cast to PermissionDTO; a null list is ignored, and
	 * recursion flattens items to any depth.
	 */
	private void createPermissionsMap(List permissions, HashMap<String,PermissionDTO> permissionsDTOMap) {
		if (permissions != null) {
			Iterator iter = permissions.iterator();
			while (iter.hasNext()) {
				PermissionDTO next = (PermissionDTO) iter.next();
				permissionsDTOMap.put(next.getId(), next);
				createPermissionsMap(next.getItems(), permissionsDTOMap);
			}			
		}		
	}
	
	/**
	 * Copies the operation's id, its final flag and its description, which may be null, into the
	 * DTO.
	 */
	private PermissionConfigurationDTO createPermissionConfigurationDTO(OperationPermissionsConfiguration op, boolean enabled) {
		PermissionConfigurationDTO config = RestFactory.eINSTANCE.createPermissionConfigurationDTO();
		config.setId(op.getId());
		config.setEnabled(enabled);
		config.setFinalOp(op.isFinal());
		config.setDenialExplanation(op.getDescription());
		return config;
	}
}
