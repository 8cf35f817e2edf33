package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IDevelopmentLineState;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationState;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.IterationType;
import com.ibm.team.process.internal.common.ProcessDescription;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.model.state.IterationTypeDefinition;
import com.ibm.team.process.internal.common.model.state.ProcessStateModel;
import com.ibm.team.process.internal.common.query.BaseProcessAttachmentQueryModel;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.process.service.IServerProcessContext;
import com.ibm.team.process.service.ITemplatizationParticipant;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public abstract class AbstractProcessDataInitializer  implements IProcessDataInitializer{
	
	/**
	 * {newLine} becomes the platform line separator once, when the class loads.
	 */
	private static final String EMPTY_PROCESS_SPECIFICATION_STRING = 
					replaceNewLineTag(
						"<process-specification xmlns=\"http://com.ibm.team.process\">{newLine}"+ //$NON-NLS-1$
						"	<project-configuration>{newLine}"+ //$NON-NLS-1$
						"	</project-configuration>{newLine}"+ //$NON-NLS-1$
						"</process-specification>");//$NON-NLS-1$
	
	private final IServerProcessContext fContext;
	
	/**
	 * Style 3 is DateFormat.SHORT, read in the US locale, so the same pattern is used for parsing
	 * template dates and for writing substituted ones.
	 */
	private static final DateFormat fDateFormat = DateFormat.getDateInstance(3, new Locale("en", "US")); //$NON-NLS-1$ //$NON-NLS-2$
	
	private static final String DEFAULT_KEY = "default"; //$NON-NLS-1$
	// matches patterns:  processContent.zip, processContent_en.zip, processContent_en_US.zip
	private static final Pattern PATTERN_FOR_CONTENT_FILENAME = Pattern.compile("processContent(_[a-z][a-z])?(_[A-Z][A-Z])?.zip"); //$NON-NLS-1$
	private static final String PROCESS_CONTENT_FILENAME_START = "processContent_"; //$NON-NLS-1$
	private static final String PROCESS_CONTENT_FULL_FILENAME = "processContent.zip"; //$NON-NLS-1$
	
	protected AbstractProcessDataInitializer(IServerProcessContext serviceContext) {
		fContext = serviceContext;
	}
	
	/**
	 * Initialize the information in a project area from the information in the provided process definition.
	 */
	public IProjectArea initializeProcessData(IProjectArea projectArea, IProcessDefinition definition) throws TeamRepositoryException {
		// Items which must be processed (have their contextId set to the project area id if the project area's
		// save is succesful.
		List itemsToSave = new ArrayList();
		// A local provider shares its process data and description. A remote provider only gets an
		// empty specification, and a project area with no provider is built from the definition.
		IProjectAreaHandle providerHandle = ((ProjectArea)projectArea).getProcessProvider();
		if (providerHandle != null) {
			IProjectArea processProvider = (IProjectArea) fContext.getRepositoryItemService().fetchItem(providerHandle, IRepositoryItemService.COMPLETE);
			initializeProcessData(processProvider.getProcessData(), projectArea.getProcessData());
			initializeUsingProcessProvider(projectArea);
			initializeProcessDescriptionUsingProcessProvider(projectArea, itemsToSave);
		} else if (((ProjectArea)projectArea).getRemoteProcessProvider() != null) {
			initializeUsingProcessProvider(projectArea);
		} else{
			Map definitionData = definition.getProcessData();
			Map processData = projectArea.getProcessData();
			initializeProcessData(definitionData, processData);
			Properties properties = loadAllProperties(definition, getLocale(projectArea));
			// Only filled in when missing, so a specification already on the project area is kept.
			if (processData.get("com.ibm.team.internal.process.40.compiled.xml") == null) { //$NON-NLS-1$
				IContent specification = (IContent)definitionData.get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
				String internalized = internalizeStrings(createStringFromContent(specification), properties);
				IContent specContent = createXMLContentFromString(internalized);
				processData.put("com.ibm.team.internal.process.40.compiled.xml", specContent); //$NON-NLS-1$
			}
			initializeProcessDescription(projectArea, definition, itemsToSave, properties);
			// Dates are substituted here, so ${creation-date} placeholders resolve to the time of
			// this call.
			ProcessStateModel stateModel = getProcessStateModel(definition, true, properties);
			// Iteration types are created first because iterations look their types up in this
			// list by id.
			List iterationTypes = initializeIterationTypes(projectArea, stateModel, itemsToSave);
			initializeDevelopmentLines(projectArea, stateModel, iterationTypes, itemsToSave);
		}
		// Save the process area
		IRepositoryItemService itemService = fContext.getRepositoryItemService();
		// Must run before the save so that the copy under the older compiled key is saved together
		// with the project area.
		createSpecificationFor301(projectArea);
		projectArea = (IProjectArea) itemService.saveItem(projectArea);
		// set the context id of all managed items in the project area
		Iterator iter = itemsToSave.iterator();
		while (iter.hasNext()) {
			ManagedItem item = (ManagedItem) iter.next();
			// Items get the project area's id only after the area is saved; each item is then
			// saved on its own.
			item.setContextId(projectArea.getItemId());
			itemService.saveItem(item);
		}
		// Runs after the save because participant attachments are read through the saved project
		// area.
		projectArea = callTemplatizationParticipants(projectArea);
		return projectArea;
	}

	private void createSpecificationFor301(IProjectArea projectArea) throws TeamRepositoryException {
		Map data = projectArea.getProcessData();
		IContent content = (IContent)data.get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
		if (content !=null)
			data.put("com.ibm.team.internal.process.compiled.xml", ProcessItemSaveUtil.copyContent( //$NON-NLS-1$
					content, fContext.getContentService(), null));
	}

	private IProjectArea callTemplatizationParticipants(IProjectArea projectArea)
			throws TeamRepositoryException {
		IConfigurationElement[] templatizationParticipantExtensions = TemplatizationParticipantRegistry.INSTANCE.getAllParticipantExtensions();
		List<IProcessAttachment> toBeDeletedAttachments = new ArrayList<IProcessAttachment>();
		for (IConfigurationElement templatizationParticipantExtension : templatizationParticipantExtensions) {
			String id = templatizationParticipantExtension.getAttribute("id"); //$NON-NLS-1$
			if (id != null && id.length() > 0) {
				try {
					// A failure for one participant is logged and the loop goes on with the next.
					IServerProcess serverProcess = fContext.getProcessService().getServerProcess(projectArea);
					IProcessAttachment attachment = serverProcess.getProcessAttachment(projectArea, ProcessTemplatizationParticipantUtil.createProcessAttachmentPath(id));
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					if (attachment != null) {
						// Queued for deletion before its content is read, so it is removed even
						// when its content is missing or the restore fails.
						toBeDeletedAttachments.add(attachment);
						IContent content = attachment.getContent();
						if (content != null) {
							fContext.getContentService().retrieveContent(content, stream);
							byte[] data = stream.toByteArray();
							ITemplatizationParticipant templatizationParticipant = TemplatizationParticipantRegistry.INSTANCE.createParticipant(templatizationParticipantExtension);
							templatizationParticipant.restoreDataFromTemplate(projectArea, data);
						}
					}
				} catch (CoreException e) {
					ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", //$NON-NLS-1$
							Messages.getClientString("AbstractProcessDataInitializer.10"), e)); //$NON-NLS-1$
				} catch (TeamRepositoryException e) {
					ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", //$NON-NLS-1$
							Messages.getClientString("AbstractProcessDataInitializer.11"), e)); //$NON-NLS-1$
				}
			}
			
		}
		if (toBeDeletedAttachments.size() > 0) {
			// A fresh working copy of the saved area is edited, since the item returned earlier
			// may be out of date.
			projectArea = (IProjectArea) fContext.getRepositoryItemService().fetchItem(projectArea, IRepositoryItemService.COMPLETE).getWorkingCopy();
			for (IProcessAttachment toBeDeletedAttachment : toBeDeletedAttachments) {
				projectArea.removeAttachment(toBeDeletedAttachment);
			}
			IItemsResponse response = fContext.getProcessService().saveProcessItem(projectArea);
			projectArea = (IProjectArea) response.getFirstClientItem();
			// Attachments are deleted only after the area no longer references them.
			for (IProcessAttachment toBeDeletedAttachment : toBeDeletedAttachments) {
				fContext.getRepositoryItemService().deleteItem(toBeDeletedAttachment);
			}
		}
		return projectArea;
	}

	private void initializeProcessDescriptionUsingProcessProvider(IProjectArea projectArea, List itemsToSave) throws TeamRepositoryException {
		IProjectArea processProvider = (IProjectArea) fContext.getRepositoryItemService().fetchItem(((ProjectArea)projectArea).getProcessProvider(), IRepositoryItemService.COMPLETE);
		projectArea.setProcessName(processProvider.getProcessName());
		projectArea.setProcessSummary(processProvider.getProcessSummary());
		projectArea.setProcessContentPath(processProvider.getProcessContentPath());
		IProcessAttachmentHandle[] attachmentHandles = processProvider.getAttachments();
		if (attachmentHandles.length > 0) {
			List attachments = fetchAttachments(attachmentHandles, processProvider);
			for (Iterator iterator = attachments.iterator(); iterator.hasNext();) {
				IProcessAttachment attachment = (IProcessAttachment) iterator.next();
				// content file is always called PROCESS_CONTENT_FULL_FILENAME see #findProcessContentForLocale()
				if (PROCESS_CONTENT_FULL_FILENAME.equals(attachment.getPath())) {
					addToProjectArea(projectArea, itemsToSave, attachment);
					break;
				}
			}
		}
	}

	private void initializeUsingProcessProvider(IProjectArea projectArea) throws TeamRepositoryException {
		Map processData = projectArea.getProcessData();
		if (processData.get("com.ibm.team.internal.process.40.compiled.xml") == null) { //$NON-NLS-1$
			IContent specContent = createXMLContentFromString(EMPTY_PROCESS_SPECIFICATION_STRING);
			processData.put("com.ibm.team.internal.process.40.compiled.xml", specContent); //$NON-NLS-1$
		}
	}
	/**
	 * Initialize the process data for a project area.  
	 * If some items in sourceData do not exist in the project area, they will be copied.  If they
	 * exist, it is assumed that they have already been initialized and so they will not be modified.
	 * @param sourceData
	 * @param projectAreaData
	 * @throws TeamRepositoryException
	 */
	private void initializeProcessData(Map sourceData, Map projectAreaData) throws TeamRepositoryException {
		// The state and 4.0 compiled specification entries are left out. The compiled one is built
		// separately with strings internalized, and the state entry is only read for the state
		// model.
		String[] contentKeys = computeProcessDataContentKeys(sourceData);
		for (int i = 0; i < contentKeys.length; i++) {
			String contentKey = contentKeys[i];
			IContent definitionContent = (IContent)sourceData.get(contentKey);
			if(definitionContent == null) continue;
			IContent compiledContent = (IContent)projectAreaData.get(contentKey);
			// Existing entries are kept as they are, so running this again does not overwrite
			// earlier initialization.
			if (compiledContent == null) {
				IContent newContent = copyContent(definitionContent);
				projectAreaData.put(contentKey, newContent);
			}
		}
	}

	protected void initializeProcessDescription(IProjectArea projectArea, IProcessDefinition definition, List itemsToSave, Properties properties) throws TeamRepositoryException {
		projectArea.setProcessName(internalizeStrings(definition.getName(), properties));
		projectArea.setProcessSummary(internalizeStrings(definition.getDescription().getSummary(), properties));
		projectArea.setProcessContentPath(definition.getProcessContentPath());
		IContent descriptionDetail = definition.getDescription().getDetails();
		if (descriptionDetail != null) {
			ProcessDescription processDescription = ((ProjectArea)projectArea).getInternalProcessDescription();
			String internalizedDetail = internalizeStrings(createStringFromContent(descriptionDetail), properties);
			processDescription.setDescDetails(createXMLContentFromString(internalizedDetail));
		}
		IProcessAttachmentHandle[] attachmentHandles = definition.getAttachments();
		if (attachmentHandles.length > 0) {
			List attachments = fetchAttachments(attachmentHandles, definition);
			List processContentAttachments = new ArrayList();
			for (Iterator iterator = attachments.iterator(); iterator.hasNext();) {
				IProcessAttachment attachment = (IProcessAttachment) iterator.next();
				
				// Localized content zips are held back so that only one, chosen by locale, is
				// copied.
				if  (PATTERN_FOR_CONTENT_FILENAME.matcher(attachment.getPath()).matches()) {
					processContentAttachments.add(attachment);
				} else {
					addToProjectArea(projectArea, itemsToSave, attachment);
				}
			}
			// The locale fallback order is exact match, then the shorter locale, then the
			// attachment with no locale.
			IProcessAttachment processContentAttachment = findProcessContentForLocale(processContentAttachments, getLocale(projectArea), definition);
			if (processContentAttachment != null) {
				// always store as PROCESS_CONTENT_FULL_FILENAME
				addToProjectAreaAs(projectArea, itemsToSave, processContentAttachment, PROCESS_CONTENT_FULL_FILENAME);
			}
		}
	}

	/**
	 * Fetch an array of attachment handles.  Ensure that they were all fetched.
	 */
	protected List fetchAttachments(IProcessAttachmentHandle[] attachmentHandles, IProcessContainer container) throws PermissionDeniedException, TeamRepositoryException {
		IFetchResult fetchResult = fContext.getRepositoryItemService().fetchItemsPermissionAware(attachmentHandles, IRepositoryItemService.COMPLETE);
		// Any denied attachment fails the whole call, naming the container, rather than returning
		// a partial list.
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("AbstractProcessDataInitializer.1"), container.getName())); //$NON-NLS-1$
		}
		return fetchResult.getRetrievedItems();
	}
	
	private void addToProjectArea(IProjectArea projectArea, List itemsToSave, IProcessAttachment attachment) throws TeamRepositoryException {
		addToProjectAreaAs(projectArea, itemsToSave, attachment, attachment.getPath());
	}
	/*
	 * Add attachment with specified path.
	 * Used for processContent.
	 */
	private void addToProjectAreaAs(IProjectArea projectArea, List itemsToSave, IProcessAttachment attachment, String path) throws TeamRepositoryException {
		// A new attachment item with copied content, so the project area never shares content with
		// the definition or provider.
		IProcessAttachment copy = (IProcessAttachment) IProcessAttachment.ITEM_TYPE.createItem();
		copy.setPath(path);
		copy.setContent(copyContent(attachment.getContent()));
		copy.setProcessContainer(projectArea);
		projectArea.addAttachment(copy);
		// Saved only after the project area, when its context id can be set.
		itemsToSave.add(copy);
	}
	
	/**
	 * Return the process content for given locale.
	 * If no attachments available or the path is empty, return null.
	 * Returns the content attachment for the first matching locale in the following order:
	 *    1) The attachment with the exact locale
	 *    2) An attachment with a locale of the same first variant.  For example,
	 *       the 1st variant of zh_CN is zh and would match an attachment for locale zh_TW.
	 *    3) The attachment with no locale  
	 * @param processContentAttchments
	 * @param locale
	 * @param definition
	 * @return
	 */
	protected IProcessAttachment findProcessContentForLocale(List<IProcessAttachment> processContentAttchments, String locale, IProcessDefinition definition) {
		// no process content defined in template, no content needed.
		if (definition.getProcessContentPath() == null || definition.getProcessContentPath().equals("")) //$NON-NLS-1$
			return null;
		Map<String, IProcessAttachment> localeMap = createSupportedProcessContentLocaleMap(processContentAttchments);
		IProcessAttachment processContentAttachment = localeMap.get(locale);
		if (processContentAttachment == null){
			processContentAttachment = findProcessContentForLocaleVariants(locale, localeMap);
		}
		if (processContentAttachment == null) {
			processContentAttachment = localeMap.get(DEFAULT_KEY);
		}
		return processContentAttachment;
	}


	/* 
	 * Remove all segments of the locale variants and recursively search for process content.
	 * The least specific locale is checked against all available supported locales.
	 * @param locale
	 * @param map
	 * @return
	 */
	protected IProcessAttachment findProcessContentForLocaleVariants(String locale, Map<String, IProcessAttachment> map) {
		String localeWithoutLastVariant;
		int index = locale.lastIndexOf('_');
		// Drops one '_' segment per call, from "a_b_c" to "a_b" to "a", and returns null once no
		// '_' is left.
		if (index > 0) {
			localeWithoutLastVariant = locale.substring(0, index);
			IProcessAttachment attachment = map.get(localeWithoutLastVariant);
			if (attachment != null) {
				return attachment;
			} else {
				return findProcessContentForLocaleVariants(localeWithoutLastVariant, map);
			}
		}
		return null;
	}
	
	private Map<String, IProcessAttachment> createSupportedProcessContentLocaleMap(List<IProcessAttachment> attachments) {
		Map map = new HashMap();
		for (IProcessAttachment processAttachment: attachments) {
			if (processAttachment.getPath().equals(PROCESS_CONTENT_FULL_FILENAME))
				map.put(DEFAULT_KEY, processAttachment);
			else {
				// Paths reaching here matched PATTERN_FOR_CONTENT_FILENAME, so they start with
				// "processContent_". For example, "processContent_en_US.zip" loses its prefix,
				// giving "en_US.zip", and then its last four characters, giving "en_US".
				String noFileName = processAttachment.getPath().substring(PROCESS_CONTENT_FILENAME_START.length());
				String locale = noFileName.substring(0,noFileName.length() - 4);
				map.put(locale, processAttachment);
				// Also registers shorter forms, such as "en" for "en_US", so a request for "en_GB"
				// can fall back to an en_* attachment.
				addLocaleVariants(locale, processAttachment, map);
			}
		}
		return map;
	}
	
	private void addLocaleVariants(String locale, IProcessAttachment attachment, Map<String, IProcessAttachment> map) {
		String localeWithoutLastVariant;
		int index = locale.lastIndexOf('_');
		if (index > 0) {
			localeWithoutLastVariant = locale.substring(0, index);
			// An existing entry is never replaced. An exact "en" file found earlier wins, and
			// otherwise the first en_* attachment in list order wins. An exact "en" file found
			// later still overwrites at the put above.
			Object current = map.get(localeWithoutLastVariant);
			if (current == null) {
				map.put(localeWithoutLastVariant, attachment);
				addLocaleVariants(localeWithoutLastVariant, attachment, map);
			}
		}
	}

	private String[] computeProcessDataContentKeys(Map processData) {
		Set keySet = processData.keySet();
		keySet = new HashSet(keySet);
		keySet.remove("com.ibm.team.internal.process.state.xml"); //$NON-NLS-1$
		keySet.remove("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
		String[] result = (String[]) keySet.toArray(new String[keySet.size()]);
		return result;
	}

	private IContent copyContent(IContent content) throws TeamRepositoryException {

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try {
			// The whole content is buffered in memory before it is stored again.
			fContext.getContentService().retrieveContent(content, outStream);
			byte[] bytes = outStream.toByteArray();
			ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
			HashCode hashCode = HashCode.createHashCode(stream);
			// The stream was used up by hashing; reset rewinds it to position 0 so the same bytes
			// are stored.
			stream.reset();
			return fContext.getContentService().storeContent3(content.getContentType(), content.getCharacterEncoding(),
					content.getLineDelimiter(), stream, bytes.length,	null, hashCode);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} finally {
			try {
				outStream.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}
	
	/**
	 * Initialize the iteration type definitions for a project area.
	 * Return the list of created iteration types (they have not yet had their context ids set).
	 * @param projectArea
	 * @param stateModel
	 * @param itemsToSave
	 * @return
	 */
	private List initializeIterationTypes(IProjectArea projectArea, ProcessStateModel stateModel, List itemsToSave) {
		List iterationTypes = new ArrayList();
		IterationTypeDefinition[] typeDefinitions = stateModel.getIterationTypeDefinitions();
		// With no type definitions, the project area's iteration types are left as they were.
		if (typeDefinitions.length > 0) {
			for (int i = 0; i < typeDefinitions.length; i++) {
				IterationTypeDefinition typeDefinition = typeDefinitions[i];
				String id = typeDefinition.getTypeId();
				// Definitions without a type id are skipped silently.
				if (id != null) {
					IterationType type = (IterationType)IIterationType.ITEM_TYPE.createItem();
					type.setId(id);
					String name = typeDefinition.getTypeName();
					if (name != null) {
						type.setName(name);
					}
					String description = typeDefinition.getDescription();
					if (description != null) {
						type.setDescSummary(description);
					}
					type.setProjectArea(projectArea);
					itemsToSave.add(type);
					iterationTypes.add(type);
				}
			}
			projectArea.setIterationTypes((IIterationType[]) iterationTypes.toArray(new IIterationType[iterationTypes.size()])); 
		}
		return iterationTypes;
	}

	/**
	 * Initialize the development lines and iterations for a project area.
	 * The context id's of the created items is not yet set.  This must be done by the calling code
	 * after the project area has been saved.
	 * @param projectArea
	 * @param stateModel
	 * @param iterationTypes
	 * @param itemsToSave
	 * @throws TeamRepositoryException
	 */
	private void initializeDevelopmentLines(IProjectArea projectArea, ProcessStateModel stateModel, List iterationTypes, List itemsToSave) throws TeamRepositoryException {
		List newLines = new ArrayList();
		IDevelopmentLineState[] states = stateModel.getDevelopmentLineStates();
		for (int i = 0; i < states.length; i++) {
			newLines.add(createDevelopmentLine(projectArea, states[i], iterationTypes, itemsToSave));
		}
		projectArea.setDevelopmentLines((IDevelopmentLineHandle[]) newLines.toArray(new IDevelopmentLineHandle[newLines.size()]));
	}

	/**
	 * Create a development line from the provide XML state model but don't set its context id.
	 * @param projectArea
	 * @param xmlState
	 * @param iterationTypes
	 * @param newItems
	 * @return the newly created development line
	 * @throws ProcessDataValidationException
	 */
	private IDevelopmentLine createDevelopmentLine(IProjectArea projectArea, IDevelopmentLineState xmlState, List iterationTypes, List newItems) throws ProcessDataValidationException {
		// create and set the core information of the development line
		IDevelopmentLine line = newDevelopmentLine(xmlState);
		newItems.add(line);
		line.setProjectArea(projectArea);

		// if this is the project development line we must ensure that there is not already one set
		// and then set it
		if (xmlState.isProjectDevelopmentLine()) {
			// Only one line per project area may be the project development line; a second one
			// fails validation.
			if (projectArea.getProjectDevelopmentLine() != null) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("AbstractProcessDataInitializer.0"), projectArea.getName())); //$NON-NLS-1$
			}
			projectArea.setProjectDevelopmentLine(line);
		}
		// create all of the iterations for this development line (the id is set on each iteration)
		IIterationState[] xmlIterations = xmlState.getIterations();
		// Top-level iterations have no parent; their children are attached in createIteration.
		if (xmlIterations.length > 0) {
			List newIterations = new ArrayList();
			for (int i = 0; i < xmlIterations.length; i++) {
				newIterations.add(createIteration(line, null, xmlIterations[i], iterationTypes, newItems));
			}
			// save the top level iterations in the development line
			line.setIterations((IIterationHandle[]) newIterations.toArray(new IIterationHandle[newIterations.size()]));
		}
		return line;
	}

	/**
	 * Create a new development line but don't set the process area or referenced iteration or iteration types.
	 * @param xmlState
	 * @return
	 * @throws ProcessDataValidationException
	 */
	private IDevelopmentLine newDevelopmentLine(IDevelopmentLineState xmlState) throws ProcessDataValidationException  {
		IDevelopmentLine line = (IDevelopmentLine)IDevelopmentLine.ITEM_TYPE.createItem();
		String id = xmlState.getId();
		if (id == null) {
			throw new ProcessDataValidationException(Messages.getClientString("AbstractProcessDataInitializer.2")); //$NON-NLS-1$
		}
		line.setId(id);
		String name = xmlState.getDevelopmentLineName();
		if (name != null) {
			line.setName(name);
		}
		// Dates are used only when an end date is present. A start date alone is ignored, an
		// unparsable date counts as absent, and equal start and end dates are allowed.
		Date endDate = computeDate(xmlState.getEndDateData());
		if (endDate != null) {
			Date startDate= computeDate(xmlState.getStartDateData());
			if (startDate == null) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("AbstractProcessDataInitializer.6"), id)); //$NON-NLS-1$
			}
			if (startDate.after(endDate)) {
				throw new ProcessDataValidationException(Messages.getClientString("AbstractProcessDataInitializer.7")); //$NON-NLS-1$
			}
			line.setEndDate(endDate);
			line.setStartDate(startDate);
		}
		return line;
	}
	
	private IIteration createIteration(IDevelopmentLine line, IIteration parent, IIterationState xmlState, List iterationTypes, List newItems) throws ProcessDataValidationException {
		IIteration iteration = newIteration(xmlState, iterationTypes);
		newItems.add(iteration);
		iteration.setDevelopmentLine(line);
		if (parent != null) {
			iteration.setParent(parent);
		}
		// if this is the current iteration then only allow it to be set if it is not already set
		if (xmlState.isCurrent()) {
			// The line is shared across the whole iteration tree, so only one iteration in the
			// tree may be current.
			if (line.getCurrentIteration() != null) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("AbstractProcessDataInitializer.3"),line.getId())); //$NON-NLS-1$
				
			}
			line.setCurrentIteration(iteration);
		}
		IIterationState[] xmlChildIterations = xmlState.getChildIterations();
		if (xmlChildIterations.length > 0) {
			List newIterations = new ArrayList();
			for (int i = 0; i < xmlChildIterations.length; i++) {
				newIterations.add(createIteration(line, iteration, xmlChildIterations[i], iterationTypes, newItems));
			}
			iteration.setChildren((IIterationHandle[]) newIterations.toArray(new IIterationHandle[newIterations.size()]));
		}
		return iteration;
	}


	private IIteration newIteration(IIterationState xmlState, List iterationTypes) throws ProcessDataValidationException{
		IIteration iteration = (IIteration ) IIteration.ITEM_TYPE.createItem();
		String id = xmlState.getId();
		if (id == null) {
			throw new ProcessDataValidationException(Messages.getClientString("AbstractProcessDataInitializer.4")); //$NON-NLS-1$
		}
		iteration.setId(id);
	
		String name = xmlState.getIterationName();
		if (name != null) {
			iteration.setName(name);
		}
		String typeId = xmlState.getIterationTypeId();
		if (typeId != null) {
			// The first type with a matching id is used.
			for (Iterator iter = iterationTypes.iterator(); iter.hasNext();) {
				IIterationType type = (IIterationType) iter.next();
				if (typeId.equals(type.getId())) {
					iteration.setIterationType(type);
					break;
				}
			}
			if (iteration.getItemType() == null) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("AbstractProcessDataInitializer.5"), typeId)); //$NON-NLS-1$
			}
		}
		iteration.setHasDeliverable(xmlState.hasDeliverable());
		Date endDate = computeDate(xmlState.getEndDateData());
		if (endDate != null) {
			Date startDate= computeDate(xmlState.getStartDateData());
			if (startDate == null) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("AbstractProcessDataInitializer.8"), id)); //$NON-NLS-1$
			}
			if (startDate.after(endDate)) {
				throw new ProcessDataValidationException(Messages.getClientString("AbstractProcessDataInitializer.9")); //$NON-NLS-1$
			}
			iteration.setEndDate(endDate);
			iteration.setStartDate(startDate);
		}
		return iteration;
	}

	private Date computeDate(String text) {
		// Null, blank and unparsable text all give null, so callers cannot tell bad input from no
		// input.
		if (!(text == null) && text.trim().length() != 0) {
			try{
				return fDateFormat.parse(text);
			}catch (ParseException e){
				return null;
			}
		}
		return null;
	}

	private ProcessStateModel getProcessStateModel(IProcessContainer container, boolean substituteVariables, Properties properties) throws TeamRepositoryException {
		Map processData = container.getProcessData();
		IContent stateContent = (IContent) processData.get("com.ibm.team.internal.process.state.xml"); //$NON-NLS-1$
		ProcessStateModel model = new ProcessStateModel();
		String stateString = internalizeStrings(createStringFromContent(stateContent), properties);
		if (substituteVariables)
			stateString = subsituteVariables(stateString);
		// initialize returns its failure as an Exception instead of throwing, and it is wrapped
		// here as a validation error.
		Exception exception = model.initialize(stateString);
		if (exception != null) {
			throw new ProcessDataValidationException(exception);

		} 
		return model;
	}

	/**
	 * Convert an IContent into its String contents
	 * @param content
	 * @return The content as a String
	 * @throws TeamRepositoryException 
	 */
	private String createStringFromContent(IContent content) throws TeamRepositoryException {
		IContentService service = fContext.getContentService();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		service.retrieveContent(content, stream);
		try {
			// Decodes with the content's own encoding; an unknown encoding name is turned into
			// TeamRepositoryException.
			return new String(stream.toByteArray(), content.getCharacterEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Convert a String into IContent.
	 * @param xmlContent
	 * @return A new IContent with the String contents.
	 * @throws TeamRepositoryException
	 */
	protected IContent createXMLContentFromString(String xmlContent) throws TeamRepositoryException {
		try {
			// The bytes are encoded as UTF-8 to match the UTF-8 encoding declared when storing.
			byte[] bytes = xmlContent.getBytes("UTF-8"); //$NON-NLS-1$
			InputStream stream = new ByteArrayInputStream(bytes);
			HashCode hashCode = HashCode.createHashCode(stream);
			stream.reset();
			IContentService contentService = fContext.getContentService();
			return contentService.storeContent3("text/xml", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, stream, bytes.length, null, hashCode); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	private String subsituteVariables(String text) {
		Date creationTime = new Date();
		GregorianCalendar calendar = new GregorianCalendar();
		// Matches ${creation-date}, ${creation-date + N days} or ${creation-date - N days}; for
		// example "${creation-date + 5 days}" becomes the creation day plus five days, written in
		// the short US form of fDateFormat.
		Pattern pattern = Pattern.compile("\\$\\{creation\\-date(\\s*([\\+\\-])\\s*(\\d*)\\s*days)?\\}", Pattern.MULTILINE);Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			// Each placeholder is shifted from the same creation instant, so offsets never build
			// on one another.
			calendar.setTime(creationTime);
			int factor = 0;
			String sign = matcher.group(2);
			if (sign == null || sign.length() == 0)
				factor = 1;
			else {
				if ("+".equals(sign)) { //$NON-NLS-1$
					factor = 1;
				} else if ("-".equals(sign)) { //$NON-NLS-1$
					factor = -1;
				} else {
					// An unknown sign or an unparsable number returns the text as it stands,
					// leaving this and any later placeholders unreplaced.
					return text;
				}
			}
			String duration = matcher.group(3);
			// A missing day count leaves the calendar at the creation date, so "${creation-date +
			// days}" yields the creation day itself.
			if (duration == null || duration.length() == 0) {
			} else {
				try {
					// The direction comes only from the sign group and the digit group carries no
					// sign, so abs only keeps the magnitude. Digits too large for an int end in
					// NumberFormatException.
					int days = Math.abs(Integer.parseInt(duration));
					calendar.add(Calendar.DAY_OF_MONTH, factor * days);
				} catch (NumberFormatException e) {
					return text;
				}
			}
			Date time2Set = calendar.getTime();
			// replaceFirst changes only the current match; the new text is then rescanned from the
			// start because the old matcher positions no longer fit.
			text = matcher.replaceFirst(fDateFormat.format(time2Set));
			// Without this reset, find() would keep scanning the old string and the loop would
			// never see the replaced text.
			matcher.reset(text);
		}
		return text;
	}

	/**
	 * Internalize all of the string of the form %<key> with values from the
	 * provided properties.
	 * 
	 * @param original
	 * @param properties
	 * @return
	 * @throws TeamRepositoryException
	 */
	public static String internalizeStrings(String original, Properties properties) throws TeamRepositoryException {
		if (original == null)
			return null;
		// Keys are written as %key and end at the first character that is not a letter, digit,
		// '.', '_' or '-'. For example, with name=Bob, "Hi %name!" becomes "Hi Bob!", while "%%"
		// yields a single '%'.
		StringBuffer buffer = new StringBuffer();
		StringReader stringReader = new StringReader(original);
		BufferedReader reader = new BufferedReader(stringReader);
		try {
			int in = reader.read();
			StringBuffer key = null;
			while (in != -1) {
				char current = (char) in;
				if (key != null) {
					// A '.' belongs to the key, so "%title." looks up "title." rather than
					// "title". The dot is not kept as trailing text.
					if (Character.isLetterOrDigit(current) || current == '.' || current == '_' || current == '-') {
						key.append(current);
					} else {
						// A key with no property is written back as "%key", so unknown keys pass
						// through unchanged.
						String replacement = (String) properties.get(key.toString());
						if (replacement != null) {
							buffer.append(replacement);
						} else {
							buffer.append('%').append(key);
						}
						key = null;
						// The terminating character has not been consumed, so continue handles it
						// again as plain text. This lets it start a new key when it is '%'.
						continue;
					}
				} else {
					// The character after '%' is read early to tell "%%" from the start of a key.
					// A '%' at the very end of the input is copied literally.
					if (current == '%') {
						in = reader.read();
						if (in == -1) {
							buffer.append(current);
						} else {
							current = (char) in;
							if (current != '%') {
								key = new StringBuffer();
								// continue without reading again, so this first character is taken
								// as the first key character on the next pass.
								continue;
							} else {
								buffer.append('%');
							}
						}
					} else {
						buffer.append(current);
					}
				}
				in = reader.read();
			}
			// Closes a key that runs to the end of the input, using the same replace-or-keep rule
			// as inside the loop.
			if (key != null) {
				String replacement = (String) properties.get(key.toString());
				if (replacement != null) {
					buffer.append(replacement);
				} else {
					buffer.append('%').append(key);
				}
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
		return buffer.toString();
	}
	
	private String getLocale(IProjectArea projectArea) {
		String locale = ((ProjectArea) projectArea).getLocale();
		if (locale == null) {
			// Without a locale on the project area, the server JVM default locale decides both the
			// messages and the process content.
			locale = Locale.getDefault().toString();
		}
		return locale;
	}
	private Properties loadAllProperties(IProcessDefinition definition, String locale) throws TeamRepositoryException {
		IContentService contentService = fContext.getContentService();
		IContent defaultAttachment = findPropertiesAttachment(definition, null);
		Properties properties = loadProperties(defaultAttachment, contentService);
		IContent attachment = findPropertiesAttachment(definition, locale);
		Properties localeProperties = loadProperties(attachment, contentService);
		// Locale entries override the default file key by key, so keys missing from the locale
		// file keep their default value.
		properties.putAll(localeProperties);
		return properties;
	}

	/**
	 * Load the properties file from the provide content.  If the content is null, an empty Properties object will
	 * be returned.
	 * @param content the content to be loaded as a Properties object
	 * @param contentService
	 * @return the loaded properties or an empty Properties object if the content is null
	 * @throws TeamRepositoryException
	 */
	public static Properties loadProperties(IContent content, IContentService contentService) throws TeamRepositoryException {
		Properties properties = new Properties();
		if (content != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			contentService.retrieveContent(content, stream);
			try {
				String encoding = content.getCharacterEncoding();
				// Content with no declared encoding is read as UTF-8.
				if (encoding == null) {
					encoding = "UTF-8"; //$NON-NLS-1$
				}
				String string = stream.toString(encoding);
				BufferedReader reader = new BufferedReader(new StringReader(string));
				String line = reader.readLine();
				while (line != null) {
					// Only a '#' in the first column marks a comment. A line with a leading space
					// before '#' is parsed as a property.
					if (line.length() > 0 && line.charAt(0) != '#') { // skip blank lines or comment lines
						int pivot = line.indexOf('=');
						// Lines whose '=' is the first or last character are skipped, so an empty
						// key and an empty value are both ignored. For example, "a=" and "=b" add
						// nothing. Only the first '=' splits the line, so "a=b=c" sets a to "b=c".
						if (pivot > 0 && pivot < line.length() -1) {
							// Only space characters are trimmed; tabs and the space after the
							// value stay in place.
							String key = trimTrailingWhiteSpace(line.substring(0, pivot));
							String value = trimLeadingWhiteSpace(line.substring(pivot + 1));
							if (key.length() > 0) {
								properties.setProperty(key, value);
							}
						}
					}
					line = reader.readLine();
				}
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
		}
		return properties;
	}

	/**
	 * Trim trailing spaces.
	 * @param string
	 * @return the input string minus any trailing space characters.
	 */
	private static String trimTrailingWhiteSpace(String string) {
		char[] chars = string.toCharArray();
		if (chars.length > 0) {
			int i = string.length() -1;
			// Stops at index -1, so an all-space string becomes "".
			while (i >= 0 && chars[i] == ' ') {
				i--;
			}
			return string.substring(0,i+1);
		} else {
			return string;
		}
	}
	
	/**
	 * Trim leading spaces.
	 * @param string
	 * @return the input string minus any leading space characters.
	 */
	private static String trimLeadingWhiteSpace(String string) {
		char[] chars = string.toCharArray();
		if (chars.length > 0) {
			int i = 0;
			while (i <= string.length() -1  && chars[i] == ' ') {
				i++;
			}
			return string.substring(i,string.length());
		} else {
			return string;
		}
	}

	/**
	 * Find the attachment which contains the properties for provided locale.
	 * If no such attachment exists, a more specific attachment's properties may be returned.
	 * If there is still no match, the opposite will be tried, a less specific attachment's properties will be returned
	 * If again there is no match, a less specific attachment with the same paring will be tried.
	 * 
	 * A null locale looks up the attachment with no locale specified.
	 * If there is no match, null will be returned.
	 * @param definition
	 * @param locale
	 * @return an IContent that has the properties for locale or possibly a similar locale.
	 * @throws TeamRepositoryException
	 */
	protected IContent findPropertiesAttachment(IProcessDefinition definition, String locale) throws TeamRepositoryException {
		// Search order for locale "en_US": template_en_US.messages, then any
		// template_en_US_*.messages, then template_en.messages, and finally peers such as
		// template_en_*.messages.
		IContent match = findExactMatch(definition, locale);
		// A null locale asks for the plain template.messages only and never falls back.
		if (match != null || locale == null) {
			return match;
		}
		match = findMoreSpecificMatch(definition, locale);
		if (match != null) {
			return match;
		}
		match = findLessSpecificMatch(definition, locale, false);
		if (match != null) {
			return match;
		}
		return findLessSpecificMatch(definition, locale, true);
	}

	private IContent findLessSpecificMatch(IProcessDefinition definition, String locale, boolean includePeers) throws TeamRepositoryException {
		IContent match = null;
		// index > 0 also stops at a leading '_', and recursion ends once no '_' is left. For
		// example, "zh_CN" is tried next as "zh".
		int index = locale.lastIndexOf('_');
		if (index > 0) {
			locale = locale.substring(0, index);
			match = findExactMatch(definition, locale);
			if (match == null) {
				if (includePeers) {
					match = findMoreSpecificMatch(definition, locale);
				}
				if (match == null) {
					match = findLessSpecificMatch(definition, locale, includePeers);
				}
			}
		}
		return match;
	}

	private IContent findMoreSpecificMatch(IProcessDefinition definition, String locale) throws TeamRepositoryException {
		IContent match = null;
		BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel model = BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		query.filter(model.internalOwningItem().itemId()._eq(query.newUUIDArg())._and(model.path()._like(query.newStringArg(), '\\')));
		IQueryService queryService = ((ServerProcessContext) fContext).getQueryService();
		// The LIKE pattern "template_en_%.messages" matches longer locales such as en_GB. The '_'
		// in the pattern is itself a LIKE wildcard, and only the first row of a one-item page is
		// used.
		IItemQueryPage queryPage = queryService.queryItems(query, new Object[] {definition.getItemId(), "template_" + locale + "_%.messages"}, 1); //$NON-NLS-1$ //$NON-NLS-2$
		if (queryPage.getResultSize() > 0) {
			IProcessAttachmentHandle handle = (IProcessAttachmentHandle) queryPage.handlesAsArray()[0];
			IProcessAttachment attachment = (IProcessAttachment) fContext.getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
			match =  attachment.getContent();
		}
		return match;
	}

	private IContent findExactMatch(IProcessDefinition definition, String locale) throws TeamRepositoryException {
		StringBuffer attachmentName  = new StringBuffer("template"); //$NON-NLS-1$
		if (locale != null) {
			attachmentName.append('_').append(locale);
		}
		// The name is template.messages with no locale, or template_<locale>.messages with one.
		attachmentName.append(".messages").toString(); //$NON-NLS-1$
		IQueryService queryService = ((ServerProcessContext) fContext).getQueryService();
		BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel model = BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		query.filter(model.path()._eq(query.newStringArg())._and(model.internalOwningItem().itemId()._eq(query.newUUIDArg())));
		IItemQueryPage queryPage = queryService.queryItems(query, new Object[] {attachmentName.toString(), definition.getItemId()}, 1);
		if (queryPage.getResultSize() > 0) {
			IProcessAttachmentHandle handle = (IProcessAttachmentHandle) queryPage.handlesAsArray()[0];
			IProcessAttachment attachment = (IProcessAttachment) fContext.getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
			return attachment.getContent();
		} else {
			return null;
		}
	}

	/*
	 * Replace the {newLine} tag with the platform line separator.
	 */
	private static String replaceNewLineTag(String xmlString) {
		// Falls back to "\n" when the property is not set.
		String newLine = System.getProperty("line.separator", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		return xmlString.replace("{newLine}", newLine); //$NON-NLS-1$
	}
}
