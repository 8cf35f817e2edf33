package com.ibm.team.process.internal.service.trs;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

import javax.servlet.ServletOutputStream;

public class TRSProcessModel {
	
	/**
	 * URN related constants 
	 */
	public static final String COLON = ":";
	public static final String URN = "urn";
	public static final String SLASH = "/";
	
    public static final String TRS_SERVICE_ROOT = "process-trs2";
    public static final String TRS_BASE_ROOT = "base";
    public static final String TRS_CHANGELOG_ROOT = "changeLog";
    public static final String TRS_PAGE = "page";
    public static final String QS_TIMESTAMP = "ts";
    public static final String QS_PREV_ID = "prevId";
    
    
	private static final String QUESTION_MARK = "?";
	private static final String AND = "&";
	private static final String EQUALS = "=";
	
	private String appContextUrl;
	
	private Model model;

	
	/**
	 * Constructor which takes the appcontext url and initialized a TRSModel
	 * @param appContextUrl
	 */
	public TRSProcessModel(String appContextUrl)
	{		
		this.appContextUrl = appContextUrl;
        // Each instance owns one RDF model. Build one page per instance, because later statements
        // add to those already there.
        model = ModelFactory.createDefaultModel();
        model.setNsPrefix(OSLC_TRS2.TRS_PREFIX, OSLC_TRS2.TRS_NS);
        model.setNsPrefix(OSLC_TRS2.LDP_PREFIX, OSLC_TRS2.LDP_NS);
	}

	/**
     * Returns the URL of the TRS root, which is {applicationRoot}/process-trs2
     * 
     * @return
     */
    private String getTrsServiceUrl() {
        return new StringBuilder(String.valueOf(appContextUrl)).append(SLASH)
            .append(TRS_SERVICE_ROOT).toString();
    }

    /**
	 * Returns the URL of the TRS base. 
	 * @return
	 */
    private String getTrsBaseUrlWithoutTimestamp()
    {
        return new StringBuilder(getTrsServiceUrl()).append(SLASH)
            .append(TRS_BASE_ROOT).toString();
    }

	/**
	 * Format the base URL based on a timestamp
	 * @param timestamp
	 * @return
	 */
    private String getTrsBaseUrl(long timestamp)
    {
        return new StringBuilder(getTrsBaseUrlWithoutTimestamp()).append(
            QUESTION_MARK).append(QS_TIMESTAMP).append(EQUALS).append(timestamp)
            .toString();
    }

    /**
     * Get TRS base page url
     * 
     * @param page
     * @param timestamp
     * @return
     */
    public String getTrsBasePageUrl(int page, long timestamp, String prevItemID)
    {
        // For example, page 2, ts 5 and prevId X give
        // "{root}/process-trs2/base/page2?ts=5&prevId=X".
        String url = new StringBuilder(getTrsBaseUrlWithoutTimestamp())
            .append(SLASH).append(TRS_PAGE).append(page).append(QUESTION_MARK)
            .append(QS_TIMESTAMP).append(EQUALS).append(timestamp).toString();

        if (prevItemID != null)
        {
            url = new StringBuilder(url).append(AND).append(QS_PREV_ID)
            .append(EQUALS).append(prevItemID).toString();
        }

        return url;
    }

    /**
     * Get page number from uri and the segment root url
     * 
     * @param uri
     * @param segmentRoot
     * @return
     */
    public int getPageFromUri(String uri, String segmentRoot) {
        // This expects uri to begin with segmentRoot + "/page" and to have only digits after it. A
        // query string after the number makes parseInt throw NumberFormatException.
        return Integer.parseInt(uri.substring(new StringBuilder(String.valueOf(segmentRoot))
            .append(SLASH).append(TRS_PAGE).toString().length()));
    }
	
    /**
     * Create the basic TRS document with the resources and properties for using
     * a change log.
     * 
     * @param changeSet
     * @throws TeamRepositoryException
     */
    public void buildTrsDocument(TRSProcessItemChangeSet changeSet)
        throws TeamRepositoryException 
	{
    	Resource trs = model.createResource(getTrsServiceUrl(), OSLC_TRS2.Resources.TrackedResourceSet);
    	// The base URL carries the change set timestamp, so clients see the base and change log
    	// for the same moment.
    	Resource trsBaseResource = model.createResource(getTrsBaseUrl(changeSet.getTimestamp()));
    	// The first change log is a blank node, not a page URL. buildChangeLogEntries is given
    	// this node as page 1.
    	Resource trsChangeLog = model.createResource(OSLC_TRS2.Resources.ChangeLog);
    	model.add(model.createStatement(trs, OSLC_TRS2.Properties.base, trsBaseResource));
    	model.add(model.createStatement(trs, OSLC_TRS2.Properties.changeLog, trsChangeLog));
        
        buildChangeLogEntries(trsChangeLog, changeSet, 1);
	}
	
	
    /**
     * Build the change log entries 
     * 
     * @param trsChangeLog
     * @param changeSet
     * @param page
     * @throws TeamRepositoryException
     */
    public void buildChangeLogEntries(Resource trsChangeLog, TRSProcessItemChangeSet changeSet, int page)
        throws TeamRepositoryException
    {
	    TRSProcessItemChange[] changeEvents = changeSet.getChanges();
	
	    /*
	     * The passed in Resource is set if we are building the first page of the
	     * TRS Document. This is because in that case, we already created the 
	     * change log resource when we built the TRS Document. The next page results
	     * however will have the Resource set to null causing us to recreate the 
	     * Resource in the new model. 
	     */
	    if (null == trsChangeLog)
	        trsChangeLog = model.createResource(
	            getChangeLogPageUrl(page, changeSet.getTimestamp()), OSLC_TRS2.Resources.ChangeLog);

	    // Only if we do have change events.         
	    if (changeEvents.length > 0)
	    {
	        for (TRSProcessItemChange changeEvent : changeEvents)
	        {
	            Resource ce = createChangeEntry(changeEvent);
	
	            model.add(model.createStatement(trsChangeLog, OSLC_TRS2.Properties.change, ce));
	        }
	    }

	    // Check to see if there is a previous link
	    if (changeSet.hasPreviousPage())
	    {
	        // Pages count backwards in time, so the previous, older, page has the next higher
	        // number.
	        String previousPageUrl = getChangeLogPageUrl(page + 1, changeSet.getTimestamp());

	        model.add(model.createStatement(trsChangeLog, OSLC_TRS2.Properties.previous,
	            model.createResource(previousPageUrl)));
	    }
	}

    /**
     * Add a single change entry to the RDF model
     * 
     * @param itemChange
     * @return
     * @throws TeamRepositoryException
     */
    private Resource createChangeEntry(TRSProcessItemChange itemChange)
        throws TeamRepositoryException
    {
        DelegatedProcessItem processItem = itemChange.getProcessItem();

        String eventUrn = getEventUrn(itemChange);

        Resource eventType = processItem.getChangeEventType();

        // Change Event 
        Resource changeEntry = this.model.createResource(eventUrn, eventType);
    
        long order = itemChange.getOrder();
    
        // Change Event's changed resource
        Resource changedProcessItem = model.createResource(processItem.getURI(appContextUrl));      
        
        model.add(model.createStatement(changeEntry, OSLC_TRS2.Properties.changed, changedProcessItem));
        // The order is written as a typed long literal, so the change events can be sorted by it.
        model.add(model.createStatement(changeEntry, OSLC_TRS2.Properties.order, model.createTypedLiteral(order)));

        return changeEntry;
    }

    private String getChangeLogPageUrl(int page, long timestamp)
    {
        return new StringBuilder(getTrsServiceUrl()).append(SLASH)
            .append(TRS_CHANGELOG_ROOT).append(SLASH).append(TRS_PAGE)
            .append(page).append(QUESTION_MARK).append(QS_TIMESTAMP)
            .append(EQUALS).append(timestamp).toString();
    }
    
    public static String getEventUrn(TRSProcessItemChange itemChange) {
    	
        if (itemChange == null)
        {
        	return null;
        }
        
        DelegatedProcessItem processItem = itemChange.getProcessItem();

        // The format is urn:{resourceUUID}:{modified millis}[:{order}]. For example, id X, time
        // 1000 and order 41 give "urn:X:1000:41".
        String urn = URN;

		// append item UUID to urn
		urn = new StringBuilder(urn).append(COLON)
			.append(processItem.getResourceUUID().getUuidValue()).toString();

		// append time modified to urn
		urn = new StringBuilder(urn).append(COLON)
			.append(processItem.getProcessItem().modified().getTime())
			.toString();

        // unless order + 1 is a multiple of 1000,
        // append the order to make the urn unique
        if ((itemChange.getOrder() + 1) % 1000 != 0)
        {
            // append order to urn
            urn =
                new StringBuilder(urn).append(COLON).append(itemChange.getOrder())
                    .toString();
        }

    	return urn;
    }

	
	public String buildTRSBasePage(List<DelegatedProcessItem> processItemList, boolean hasNextPage, 
    	TRSProcessItemChange cutoffEvent, int page, long timestamp, String prevItemID) throws TeamRepositoryException
    {
		// The base page is an LDP direct container. It is its own membership resource, with
		// ldp:member as the member relation.
		Resource baseResource = model.createResource(getTrsBaseUrl(timestamp), OSLC_TRS2.Resources.LDP_DirectContainer);
			
        String cutoffEventUrn = getEventUrn(cutoffEvent);
        // A null cutoff event gives rdf:nil, which means no change came before the base.
        model.add(model.createStatement(baseResource, OSLC_TRS2.Properties.cutoffEvent, getCutoffEventResource(cutoffEventUrn)));
        model.add(model.createStatement(baseResource, OSLC_TRS2.Properties.LDP_membershipResource, baseResource));
        model.add(model.createStatement(baseResource, OSLC_TRS2.Properties.LDP_hasMemberRelation, OSLC_TRS2.Properties.LDP_member));
        
    	DelegatedProcessItem lastProcessItem = null;      	

    	for (DelegatedProcessItem processItem : processItemList)
		{
    		Resource processItemResource = model.createResource(processItem.getURI(appContextUrl));			

	        model.add(model.createStatement(baseResource, OSLC_TRS2.Properties.LDP_member, processItemResource));            
			
    		lastProcessItem= processItem;
					
		}
        
    	// if there is a next page, then build the link to 
		// the next page
		String baseNextPageUrl = null;
    	if (hasNextPage) 
    	{
			// get the id of the last process item in current page
			prevItemID = lastProcessItem.getResourceUUID()
				.getUuidValue();

    		// The id of the last item is carried to the next page, so its query can skip forward
    		// to that item.
    		baseNextPageUrl = getTrsBasePageUrl(page + 1, timestamp, prevItemID);
    	}
        
    	// return the base next page url
    	return baseNextPageUrl;
    }

    private Resource getCutoffEventResource(String cutoffEvent)
    {
        if (cutoffEvent == null)
            return RDF.nil;
        return model.createResource(cutoffEvent);
    }
	
	public void write(ServletOutputStream outputStream, String jenaLang) {
		model.write(outputStream, jenaLang);
	}

}
