package com.ibm.team.process.internal.service.history;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.ElementBuilderDirectives;
import com.ibm.team.process.internal.common.model.ModelGenerator;
import com.ibm.team.process.internal.common.model.customization.TeamCustomizationModel;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.util.ConfigurationPath;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.history.AuditableHistoryItem;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ProcessAreaHistoryItem represents a snapshot of the state of the process configuration
 * data in a project or team area.
 */
public class ProcessAreaHistoryItem extends AuditableHistoryItem {

    // The history item for the next, later state of the ProcessArea;
    // null if this item represents the current state
    private ProcessAreaHistoryItem fSuccessor;

    private IContentService fContentService;

    private Map<String, String> fRoleMap;
    private IContent fProcessContent; // Null if no content available
    private String fProcessXML;
    private AbstractModel fProcessModel; // Null if no model could be created for this historical state
    private String fModelError;
	private IProcessExtensionData fProcessExtensions;
	
	private List<IDevelopmentLine> fTimelines;
	private Map<String, String> fTimelineMap;
	private Map<String,String> fIterationMap;
	private Map<String, String> fIterationTypeMap;
	
	/**
	 * Creates a process area history item for the latest known values.
	 * @param itemService required to resolve any IItemHandles referenced by the state object.
	 */
	public ProcessAreaHistoryItem(IProcessArea processArea, IRepositoryItemService itemService, IProcessServerService processService, IContentService contentService) {
		super(processArea, itemService);
		fContentService = contentService;
		fRoleMap = initializeRoleMap(processService);
		// Order matters: the timeline map fills fTimelines, which the iteration map then reads, so
		// initializeTimelineMap must run before initializeIterationMap.
		fProcessModel = initializeProcessModel();
		fProcessExtensions = initializeProcessExtensions(processService);
		fTimelineMap = initializeTimelineMap();
		fIterationMap = initializeIterationMap();
		fIterationTypeMap = initializeIterationTypeMap(processService);
	}

	/**
	 * Creates a process area history item
	 */
	private ProcessAreaHistoryItem(IProcessArea processArea, ProcessAreaHistoryItem successor) {
		// A predecessor copies every derived map from its successor and recomputes only the
		// process model, so role, extension, timeline and iteration data always reflect the latest
		// state.
		super(processArea, successor.getItemService());
		fContentService = successor.fContentService;
		// fSuccessor must be set before initializeProcessModel so the model can be reused when the
		// content is unchanged.
		fSuccessor = successor;
		fRoleMap = successor.getRoleMap();
		fProcessModel = initializeProcessModel();
		fProcessExtensions = successor.getProcessExtensions();
		fTimelineMap = successor.getTimelineMap();;
		fIterationMap = successor.getIterationMap();
		fIterationTypeMap = successor.getIterationTypeMap();
	}

	/**
	 * The history item for the process area state that preceded this one.
	 * @return null if no more history exists.
	 * @throws TeamRepositoryException
	 */
	@Override
	public ProcessAreaHistoryItem getPredecessor() throws TeamRepositoryException {
	    // Each call builds a new history item; the same predecessor is not cached.
	    if (super.getPredecessor() != null) {
	        IProcessArea predecessorState = (IProcessArea)super.getPredecessor().getState();
	        return new ProcessAreaHistoryItem(predecessorState,this);
	    }
        return null;
	}
	
	/**
	 * Returns a map of role ids to role labels after this ProcessArea change was applied.
	 * 
	 * @return Clone of internal role map.  This is safe for clients to modify.
	 */
	public Map<String, String> getRoleMap() {
		return new HashMap<String, String>(fRoleMap);
	}

	/**
	 * Returns a content object holding the process data XML after this ProcessArea change was applied.
	 * 
	 * @return Internal content object - clients should not modify.
	 */
	public IContent getProcessContent() {
		return fProcessContent;
	}

	/**
	 * Returns a process model object initialized with the process data XML after this ProcessArea change was applied.
	 * If the content is malformed and cannot be parsed, the model will be null and an additional error string will be
	 * appended to the provided string buffer.
	 * 
	 * @param errorBuffer - Buffer to which model error will be appended if the model could not be created
	 * 
	 * @return Internal model object - clients should not modify.
	 */
	public AbstractModel getProcessModel(StringBuffer errorBuffer) {
		// Only the first recorded error is appended, and only into an empty buffer, so an earlier
		// message is never overwritten.
		if (fModelError != null && errorBuffer != null && errorBuffer.length() == 0) {
			errorBuffer.append(fModelError);
		}
		return fProcessModel;
	}

	public IProcessExtensionData getProcessExtensions() {
		return fProcessExtensions;
	}
	
	public Map<String, String> getTimelineMap() {
		return new HashMap<String, String>(fTimelineMap);
	}

	public Map<String, String> getIterationMap() {
		return new HashMap<String, String>(fIterationMap);
	}

	public Map<String, String> getIterationTypeMap() {
		return new HashMap<String, String>(fIterationTypeMap);
	}

	/**
	 * Any repository failure leaves an empty role array, so the map is then empty rather than the
	 * call failing.
	 */
	private Map<String, String> initializeRoleMap(IProcessServerService processService) {
		Map<String, String> roleMap = new HashMap<String, String>();
		IRole[] roles = new IRole[0];
		try {
			roles = processService.getServerProcess((IProcessArea) getState()).getRoles((IProcessArea) getState());
		} catch (TeamRepositoryException e) {
			//TODO: improve the handling of the error
		}
		for(IRole role : roles) {
			// Assumes every role returned also implements IRole2; any other type throws
			// ClassCastException.
			roleMap.put(role.getId(), ((IRole2)role).getRoleLabel());
		}
		// The "default" role is always excluded from the map.
		roleMap.remove("default"); //$NON-NLS-1$
		return roleMap;
	}

	private AbstractModel initializeProcessModel() {
		IProcessArea processArea = (IProcessArea) getState();
		// A project area prefers the 40 compiled XML and falls back to the older compiled XML; a
		// team area uses its settings XML.
		if (processArea instanceof IProjectArea) {
			fProcessContent = (IContent)processArea.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
			if (fProcessContent == null) {
				fProcessContent = (IContent)processArea.getProcessData().get("com.ibm.team.internal.process.compiled.xml"); //$NON-NLS-1$
			}
		}
		else {
			fProcessContent = (IContent)processArea.getProcessData().get("com.ibm.team.internal.process.settings.xml"); //$NON-NLS-1$
		}
		if (fProcessContent == null) {
			return null;
		}

		// if the content hasn't changed then use the current model
		if (fSuccessor != null) {
			IContent successorContent = fSuccessor.getProcessContent();
			// Reference equality covers the case where both are null; otherwise matching content
			// ids mean identical data, so the successor's model is shared without fetching
			// content.
			if (fProcessContent == successorContent || 
					(fProcessContent != null && successorContent != null && 
					fProcessContent.getContentId().equals(successorContent.getContentId()))) {
				return fSuccessor.fProcessModel;
			}
		}

		fProcessXML = createStringFromContent(fProcessContent);
		
		if (fProcessXML == null) {
			return null;
		}
		
		// A second reuse check compares the XML text itself, since different content ids can still
		// hold the same XML.
		if (fSuccessor != null && fProcessXML.equals(fSuccessor.fProcessXML)) {
			return fSuccessor.fProcessModel;
		}
		
		AbstractModel model;
		if (processArea instanceof IProjectArea) {
			model = new ProcessSpecificationModel()  {
				@Override
				protected ModelGenerator createModelGenerator() {
					ModelGenerator generator = new ModelGenerator(this);
					// Element offsets are computed during parsing, presumably so model elements
					// can be mapped back to positions in the XML.
					generator.setDirective(ElementBuilderDirectives.COMPUTE_ELEMENT_OFFSETS, Boolean.TRUE);
					return generator;
				}
			};
		}
		else {
			model = new TeamCustomizationModel()  {
				@Override
				protected ModelGenerator createModelGenerator() {
					ModelGenerator generator = new ModelGenerator(this);
					generator.setDirective(ElementBuilderDirectives.COMPUTE_ELEMENT_OFFSETS, Boolean.TRUE);
					return generator;
				}
			};
		}

		// initialize returns the parse failure rather than throwing; in that case the model stays
		// null and the message is recorded without logging.
		Exception e = model.initialize(fProcessXML);
		if (e != null) {
			handleModelError(e, Messages.getClientString("ProcessAreaHistoryItem.0"), false); //$NON-NLS-1$
			return null;
		}
		return model;
	}

	private String createStringFromContent(IContent content) {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			fContentService.retrieveContent(content, stream);
			// Decodes with the content's own declared encoding; an unknown encoding, like a
			// retrieval failure, yields null and is logged.
			return new String(stream.toByteArray(),content.getCharacterEncoding());
		} catch (UnsupportedEncodingException e) {
			handleModelError(e, Messages.getClientString("ProcessAreaHistoryItem.1"), true); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			handleModelError(e, Messages.getClientString("ProcessAreaHistoryItem.1"), true); //$NON-NLS-1$
		}
		return null;
	}

	private void handleModelError(Exception e, String errorMessage, boolean shouldLog) {
		if (shouldLog) {
			String name = ((IProcessArea) getState()).getName();
			try {
				// Tries the complete item for a better name; on failure the name from the state
				// object is kept.
				name = ((IProcessArea)this.getItemService().fetchItem(getState(), IRepositoryItemService.COMPLETE)).getName();
			} catch (TeamRepositoryException e2) {
				// ignore exception and just use the default name
			}
			Log log = LogFactory.getLog(ItemHistory.class);
			log.warn(NLS.bind(Messages.getServerString("ProcessAreaHistoryItem.2"), name), e); //$NON-NLS-1$
		}
		if (fModelError == null) {
			fModelError = errorMessage;
		}
	}

	private IProcessExtensionData initializeProcessExtensions(IProcessService processService) {
		try {
			IProjectArea projectArea = getProjectArea();
			String owningApplicationKey = projectArea.getOwningApplicationKey();
			String projectUUID = projectArea.getItemId().getUuidValue();
			return processService.getProcessExtensions(owningApplicationKey, projectUUID);
		} catch (TeamRepositoryException e) {
			// Falls back to empty extension data when the project area or its extensions cannot be
			// fetched.
			return AdvicePackage.eINSTANCE.getAdviceFactory().createProcessExtensionData();
		}
	}	

	private Map<String, String> initializeTimelineMap() {
		Map<String, String> timelineMap = new HashMap<String, String>();
		try {
			// On failure fTimelines stays null, so the iteration map ends up empty as well.
			fTimelines = fetchArray(getProjectArea().getDevelopmentLines());
			for(IDevelopmentLine timeline : fTimelines) {
				timelineMap.put(timeline.getId(), timeline.getLabel());
			}
		} catch (TeamRepositoryException e) {
			//TODO: improve the handling of the error
		}
		return timelineMap;
	}


	private Map<String, String> initializeIterationMap() {
		Map<String, String> iterationMap = new HashMap<String, String>();
		try {
			if (fTimelines != null) {
				for(IDevelopmentLine timeline : fTimelines) {
					List<IIteration> iterations = fetchArray(timeline.getIterations());
					addToIterationMap(iterations, timeline.getId(), timeline.getLabel(), iterationMap);
				}
			}
		} catch (TeamRepositoryException e) {
			//TODO: improve the handling of the error
		}
		return iterationMap;
	}
	
	private Map<String, String> initializeIterationTypeMap(IProcessService processService) {
		Map<String, String> iterationTypeMap = new HashMap<String, String>();
		try {
			IIterationType[] inherited = processService.getInheritedIterationTypes(((IProcessArea)getState()).getProjectArea());
			for (IIterationType iterationType : inherited) {
				iterationTypeMap.put(iterationType.getId(), iterationType.getLabel());
			}
			// Project-level iteration types are put after inherited ones, so a project type
			// replaces an inherited type with the same id.
			List<IIterationType> iterationTypes = fetchArray(getProjectArea().getIterationTypes());
			for (IIterationType iterationType : iterationTypes) {
				iterationTypeMap.put(iterationType.getId(), iterationType.getLabel());
			}
		} catch (TeamRepositoryException e) {
			//TODO: improve the handling of the error
		}
		return iterationTypeMap;
	}
	
	/**
	 * Recurses through child iterations; ids are configuration paths built from the parent, and
	 * labels join parent labels with "/", e.g. "Main/Sprint 1".
	 */
	protected void addToIterationMap(List<IIteration> iterations, String parentId, String parentLabel, Map<String, String> iterationMap) throws TeamRepositoryException {
		for(IIteration iteration : iterations) {
			String id = (new ConfigurationPath(parentId)).append(iteration.getId()).toString();
			String label = parentLabel + "/" + iteration.getLabel(); //$NON-NLS-1$
			iterationMap.put(id, label);
			List<IIteration> children = fetchArray(iteration.getChildren());
			addToIterationMap(children, id, label, iterationMap);
		}
	}

	/**
	 * Fetches in batches of at most 2048 handles; 5000 handles take three calls: 0-2047, 2048-4095
	 * and 4096-4999. An empty array returns an empty list.
	 */
	private List fetchArray(IItemHandle[] handles) throws TeamRepositoryException {
		List fetched = new ArrayList();
		int maxSize = 2048;
		int i = 0;
		while (i < handles.length) {
			IItemHandle[] range = Arrays.copyOfRange(handles, i, Math.min(handles.length,i+maxSize));
			IItem[] items = getItemService().fetchItems(range, IRepositoryItemService.COMPLETE);
			fetched.addAll(Arrays.asList(items));
			i += maxSize;
		}
		return fetched;		
	}
	
	private IProjectArea getProjectArea() throws TeamRepositoryException {
		if (getState() instanceof IProjectArea) {
			return (IProjectArea) getState();
		} else {
			// Any state that is not a project area is assumed to be a team area.
			IProjectAreaHandle handle = ((ITeamArea)getState()).getProjectArea();
			return (IProjectArea) getItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
		}
	}

}
