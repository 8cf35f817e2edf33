/*
 * Turns process change events into entries for the repository's change feed. renderFeedEntry keeps
 * only the categories listed in ProcessService.fgProcessChangeEventCategories, fetches the event's
 * author and item, and picks a details builder by item type. The three item types are process
 * areas, development lines whose current iteration changed, and read access lists whose access
 * control changed. Each builder formats a localized message through getChangeEventString and
 * NLS.bind, using a variant with or without the author's name. The entry then gets an escaped
 * title and summary, the process namespace, a link to the owning process area and a
 * process:resourceURL element. Unsupported events and failed lookups yield null.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.IReadAccessListHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.feed.IChangeEventRenderer;
import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.repository.service.feed.IFeedFactory;
import com.ibm.team.repository.service.feed.IFeedLink;
import com.ibm.team.repository.service.feed.IFeedText;

import java.net.URI;

import org.apache.log4j.Logger;
import org.eclipse.osgi.util.NLS;

/**
 * An <code>ProcessFeedRenderer</code> computes the details text and metadata for an <code>IFeedEntry</code>.
 */
public class ProcessFeedRenderer extends AbstractService implements IChangeEventRenderer {

    public static final String NS_PREFIX = "process";//$NON-NLS-1$
    /**
     * The prefix and URI are declared on every rendered entry, so elements named with the process
     * prefix resolve to this namespace.
     */
    public static final String NS_URI = "com.ibm.team.process";//$NON-NLS-1$
    
    public static final String RESOURCE_URL_ELEMENT_LOCAL_NAME = "resourceURL";//$NON-NLS-1$
    /**
     * Resolves to process:resourceURL, the qualified element name added to each rendered entry.
     */
    public static final String RESOURCE_URL_ELEMENT_FULL_NAME = NS_PREFIX + ":" + RESOURCE_URL_ELEMENT_LOCAL_NAME;//$NON-NLS-1$

	private static Logger fgLogger = Logger.getLogger(ProcessFeedRenderer.class);
	
    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.feed.IChangeEventRenderer#renderFeedEntry(com.ibm.team.repository.service.feed.IFeedFactory, com.ibm.team.repository.service.feed.IFeedEntry, com.ibm.team.repository.common.IChangeEvent)
     */
    public IFeedEntry renderFeedEntry(IFeedFactory feedFactory, IFeedEntry initialEntry, IChangeEvent event) {
		// Every path that cannot render returns null instead of throwing; repository failures are
		// caught at the end.
		try {			
			final String category = (String)event.getCategory();
			// Events in categories outside the accepted set are left to other renderers by
			// returning null.
			if (!ProcessService.fgProcessChangeEventCategories.contains(category))
				return null;
			
			// Fetch the item for this event
			final IRepositoryItemService repoService = (IRepositoryItemService)getService(IRepositoryItemService.class);
			// The author may be absent. In that case contributor stays null, and each details
			// builder falls back to its message without an author name.
			final IContributorHandle authorHandle = (IContributorHandle) event.getAuthor();
	   	 	IContributor contributor = null;
	   	 	if (authorHandle != null)
	   	 		contributor = (IContributor)repoService.fetchItem(authorHandle, null);

	   		// Every branch that continues sets processArea, which becomes the target of both the
	   		// entry link and the resource URL.
	   		IProcessArea processArea = null;
	   	 	final IItemHandle itemHandle = (IItemHandle) event.getItem();
	   	 	
	   		// Generate the details of this change into a separate string buffer
			String details;	   		 
			// Process area change events
	   		if (itemHandle instanceof IProcessAreaHandle) {	   			
				// A process area item reaches this branch with any accepted category;
				// getProcessAreaChangeDetails covers categories it does not list with a generic
				// message.
				processArea = (IProcessArea)repoService.fetchItem(itemHandle, null);
				details = getProcessAreaChangeDetails(feedFactory, processArea, contributor, category, event);
			// Development Line change events
	   		} else if (itemHandle instanceof IDevelopmentLineHandle && category.equals("com.ibm.team.process.service.currentIterationChanged")) { //$NON-NLS-1$
	   			// Development lines render only for currentIterationChanged. The line's project
	   			// area supplies the area name and the link.
	   			IDevelopmentLine developmentLine = (IDevelopmentLine)repoService.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
	   			processArea = (IProcessArea)repoService.fetchItem(developmentLine.getProjectArea(), null);
	   			details = getDevelopmentLineChangeDetails(processArea, developmentLine, contributor, event);  			
         	// Access control list change events
	   		} else if (itemHandle instanceof IReadAccessListHandle && category.equals("com.ibm.team.process.service.accessControlListChanged")) { //$NON-NLS-1$
	   			// Read access lists render only for accessControlListChanged, and they are linked
	   			// to the list's project area.
	   			IReadAccessList accessControlList = (IReadAccessList)repoService.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
	   			processArea = (IProcessArea)repoService.fetchItem(accessControlList.getProjectArea(), null);
	   			details = getAccessControlListChangeDetails(processArea, accessControlList, contributor, event);  
	   		} else {
	   			// Any other combination of item type and category produces no entry.
	   			return null;
	   		}
	   		IFeedText title = initialEntry.getTitle();
	   		if (title != null && title.getText() != null) {
	   			// The title is replaced in place by its XML-escaped form, so characters such as <
	   			// or & in names come out as entities.
	   			title.setText(XMLString.createFromPlainText(title.getText()).getXMLText());
	   		}
	   		// Details are escaped the same way as the title before being wrapped as TEXT for the
	   		// summary.
	   		details = XMLString.createFromPlainText(details).getXMLText();
	   		IFeedText text = feedFactory.createText(details, IFeedText.Type.TEXT);
	   		initialEntry.setSummary(text);
	   		initialEntry.addNamespace(NS_PREFIX, NS_URI);

	   		String repositoryURI = getPublicRepositoryURL();
        	// The link points at the process area in the public repository URL space, even when
        	// the change was to a development line or an access list.
        	URI uri = generateURI(processArea, repositoryURI);
        	IFeedLink link = feedFactory.createLink(uri.toString());
        	initialEntry.setLink(link);
        	
        	// add resource url
        	initialEntry.addTextElement(RESOURCE_URL_ELEMENT_FULL_NAME, feedFactory.createText(generateProcessAreaResourceUrl(processArea, getPublicRepositoryURL()), IFeedText.Type.TEXT));

        	// The resource URL text comes from generateProcessAreaResourceUrl and is null when
        	// that lookup failed and was logged.
        	return initialEntry;
		} catch(ItemNotFoundException e) {
			// Just return null, user will not be able to browse to item
			return null;
		} catch (TeamRepositoryException ex) {
			// Other repository failures are logged with a server message and also suppress the
			// entry.
			fgLogger.error(Messages.getServerString("ProcessFeedRenderer.0"), ex);//$NON-NLS-1$
            return null;
		}
    }

	/**
	 * The iteration text defaults to message ProcessFeedRenderer.1 and is replaced by the current
	 * iteration's label when the line has one. The contributor decides between the four-argument
	 * and three-argument message.
	 */
	private String getDevelopmentLineChangeDetails(IProcessArea processArea, IDevelopmentLine line, IContributor contributor, IChangeEvent event) throws TeamRepositoryException {
		IRepositoryItemService repoService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IIterationHandle iterHandle = line.getCurrentIteration();
		String currentIteration = getChangeEventString("ProcessFeedRenderer.1", event); //$NON-NLS-1$
		if(iterHandle != null){
			IIteration iteration = (IIteration)repoService.fetchItem(iterHandle, IRepositoryItemService.COMPLETE);
			currentIteration = iteration.getLabel();
		}
		
		if (contributor != null) {
			return NLS.bind(getChangeEventString("ProcessFeedRenderer.2", event), new Object[] {line.getName(), processArea.getName(), currentIteration, contributor.getName()}); //$NON-NLS-1$
		} else {
			return NLS.bind(getChangeEventString("ProcessFeedRenderer.3", event), new Object[] {line.getName(), processArea.getName(), currentIteration }); //$NON-NLS-1$
		}
	}

	/**
	 * Each listed category maps to a pair of message keys. The first key is bound to the area name
	 * and author, the second to the area name alone: teamAreaCreated uses key 12 with an author
	 * and key 13 without one. Unlisted categories use key 18, which ignores the author.
	 */
	private String getProcessAreaChangeDetails(IFeedFactory feedFactory, IProcessArea processArea, IContributor contributor, 
								String category, IChangeEvent event) throws TeamRepositoryException {
		String desc = null;
		String processAreaName = processArea.getName();
		if (category.equals("com.ibm.team.process.service.processCustomizationChanged")) { //$NON-NLS-1$
			if (contributor != null) {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.4", event), new String[] { processAreaName, contributor.getName() });  //$NON-NLS-1$
			} else {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.5", event), processAreaName); //$NON-NLS-1$
			}
		} else if (category.equals("com.ibm.team.process.service.processSpecificationChanged")) { //$NON-NLS-1$
			if (contributor != null) {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.6", event), new String[] {processAreaName,contributor.getName()}); //$NON-NLS-1$
			} else {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.7", event), processAreaName); //$NON-NLS-1$
			}
		} else if (category.equals("com.ibm.team.process.service.projectAreaCreated")) { //$NON-NLS-1$
			if (contributor != null) {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.8", event), new String[] {processAreaName,contributor.getName()}); //$NON-NLS-1$
			} else {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.9", event), processAreaName); //$NON-NLS-1$
			}
		} else if (category.equals("com.ibm.team.process.service.projectAreaDeleted")) { //$NON-NLS-1$
			if (contributor != null) {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.10", event), new String[] {processAreaName,contributor.getName()}); //$NON-NLS-1$
			} else {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.11", event), processAreaName); //$NON-NLS-1$
			}
		} else if (category.equals("com.ibm.team.process.service.teamAreaCreated")) { //$NON-NLS-1$
			if (contributor != null) {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.12", event), new String[] {processAreaName,contributor.getName()}); //$NON-NLS-1$
			} else {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.13", event), processAreaName); //$NON-NLS-1$
			}
		} else if (category.equals("com.ibm.team.process.service.teamAreaDeleted")) { //$NON-NLS-1$
			if (contributor != null) {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.14", event), new String[] {processAreaName,contributor.getName()}); //$NON-NLS-1$
			} else {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.15", event), processAreaName); //$NON-NLS-1$
			}
		} else if (category.equals("com.ibm.team.process.service.currentIterationChanged")) { //$NON-NLS-1$
			if (contributor != null) {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.16", event), new String[] {processAreaName,contributor.getName()}); //$NON-NLS-1$
			} else {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.17", event), processAreaName); //$NON-NLS-1$
			}
		} else if (category.equals("com.ibm.team.process.service.membershipChanged")) { //$NON-NLS-1$
			if (contributor != null) {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.19", event), new String[] {processAreaName,contributor.getName()}); //$NON-NLS-1$
			} else {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.20", event), processAreaName); //$NON-NLS-1$
			}
        } else if (category.equals("com.ibm.team.process.service.accessControlChanged")) { //$NON-NLS-1$
			if (contributor != null) {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.21", event), new String[] {processAreaName,contributor.getName()}); //$NON-NLS-1$
			} else {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.22", event), processAreaName); //$NON-NLS-1$
			}
		} else if (category.equals("com.ibm.team.process.service.serviceProviderChanged")) { //$NON-NLS-1$
			if (contributor != null) {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.25", event), new String[] {processAreaName,contributor.getName()}); //$NON-NLS-1$
			} else {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.26", event), processAreaName); //$NON-NLS-1$
			}
		} else if (category.equals("com.ibm.team.process.service.commonPropertiesChanged")) { //$NON-NLS-1$
			if (contributor != null) {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.27", event), new String[] {processAreaName,contributor.getName()}); //$NON-NLS-1$
			} else {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.28", event), processAreaName); //$NON-NLS-1$
			}
		} else if (category.equals("com.ibm.team.process.service.processAreaArchivedChanged")) { //$NON-NLS-1$
			if (contributor != null) {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.29", event), new String[] {processAreaName,contributor.getName()}); //$NON-NLS-1$
			} else {
				desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.30", event), processAreaName); //$NON-NLS-1$
			}
		} else {
			desc = NLS.bind(getChangeEventString("ProcessFeedRenderer.18", event), processAreaName); //$NON-NLS-1$
		}

		return desc;
	}

	/**
	 * Builds the item's location under the given repository URL and returns it as an absolute URI.
	 */
	private URI generateURI(IItem item, String repositoryURL) {
    	Location location = Location.itemLocation(item, repositoryURL);
        return location.toAbsoluteUri();
    }

	/**
	 * Uses messages localized for the event's process area when the event carries a process area
	 * handle. Other or null handles fall back to the server messages.
	 */
	public String getChangeEventString(String key, IChangeEvent changeEvent) {
		IAuditableHandle areaHandle = changeEvent.getProcessArea();
		if (areaHandle instanceof IProcessAreaHandle)
			return Messages.getProcessAreaString(key, (IProcessAreaHandle)areaHandle, (IRepositoryItemService) getService(IRepositoryItemService.class));
		return Messages.getServerString(key);
	}
	
	/**
	 * Only the area name and the optional author go into the message; the access list's own
	 * contents are not read.
	 */
	private String getAccessControlListChangeDetails(IProcessArea processArea,
			IReadAccessList accessControlList, IContributor contributor,
			IChangeEvent changeEvent) throws TeamRepositoryException {

		if (contributor != null) {
			return NLS.bind(getChangeEventString("ProcessFeedRenderer.23", changeEvent), new String[] {processArea.getName(), contributor.getName()}); //$NON-NLS-1$
		} else {
			return NLS.bind(getChangeEventString("ProcessFeedRenderer.24", changeEvent), processArea.getName()); //$NON-NLS-1$
		}
	}
    
	/**
	 * Asks the process server service for the area's URI. A failure is logged and yields null
	 * instead of aborting the feed entry.
	 */
	private String generateProcessAreaResourceUrl(IProcessArea processArea, String repositoryURL) {
		try {
			return ((IProcessServerService) getService(IProcessServerService.class)).getURIForProcessArea(processArea);
		} catch (TeamRepositoryException ex) {
			fgLogger.error(ex.getMessage(), ex);
			return null;
		}
	}
}
