/*
 * Detects log records that carry an indicator pattern, pulls a search key out of each one, and
 * builds searchUrlInfo XML elements holding one search URL per configured search URL
 * specification. The constructor reads the specifications from an XML file. processRecord is then
 * called per record and tracks which keys it has already seen. The first occurrence of a key
 * creates an element; later occurrences bump the repetition count and last timestamp on the
 * element already in the document.
 */
package com.ibm.autopd.knowledge;

import com.ibm.autopd.internal.shared.nls.Messages;
import com.ibm.autopd.shared.core.SharedLogger;
import com.ibm.autopd.utils.RegExpUtils;
import com.ibm.autopd.utils.XMLUtils;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AutoPDSearchData {
	private static final String Copyright = "(C) COPYRIGHT Sample Vendor Ltd., 2007. " +
            "All Rights Reserved * Licensed Materials - Property of Sample Vendor " +
            "US Government Users Restricted Rights - Use, duplication or disclosure " +
            "restricted by GSA ADP Schedule Contract with Sample Vendor Ltd.";

	private static String sourceClass;
	private static Logger logger;
	
	/**
	 * Used without being wrapped in a group, so the pattern needs its own capturing group for
	 * group 1 to hold the timestamp.
	 */
	private String timeStampPattern = null;
	/**
	 * Group 1 of this pattern becomes the search key.
	 */
	private String searchStringPattern = null;
	/**
	 * A record is handled only when this pattern occurs in it.
	 */
	private String indicatorPattern = null;
	private Vector searchUrlSpecs = new Vector();
	/**
	 * Search keys already turned into an element; they decide between creating and updating.
	 */
	private Vector matchedSearchStrings = new Vector();
	/**
	 * Reused as the current spec while loading and while building URLs.
	 */
	private SearchUrlSpec searchUrlSpec = null;
	
	static Class cachedClass = null;

	static {
		if (cachedClass == null) {
			try {
				cachedClass = Class
				.forName("com.ibm.autopd.knowledge.AutoPDSearchData");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		sourceClass = cachedClass.getName();
		logger = SharedLogger.logger;
	}
	
	public AutoPDSearchData(String timeStampPattern, 
			String searchStringPattern,
			String indicatorPattern,
			String searchSpecFile) {
		this.timeStampPattern = timeStampPattern;
		this.searchStringPattern = searchStringPattern;
		this.indicatorPattern = indicatorPattern;
		Document document = XMLUtils
		.getDocumentFromFile(new File(searchSpecFile));
		NodeList nl = document.getElementsByTagName("searchUrlSpecification");
		for ( int i = 0 ; i < nl.getLength(); ++i ) {
			Element e = (Element)nl.item(i);
			searchUrlSpec = new SearchUrlSpec();
			searchUrlSpec.setHostName(e.getAttribute("hostName"));
			searchUrlSpec.setHostPage(e.getAttribute("hostPage"));
			searchUrlSpec.setPresentationString(e.getAttribute("presentationString"));
			// Only direct child elements named trailingTerm are read; e is reused for each child,
			// which does not affect the spec because its attributes were read before this loop.
			NodeList nl2 = e.getChildNodes();
			for (int j = 0; j < nl2.getLength(); ++j) {
				if (nl2.item(j).getNodeType() == Node.ELEMENT_NODE) {
				    e = (Element)nl2.item(j);	
			    	if ("trailingTerm".equals(e.getTagName())) {
			    		searchUrlSpec.addTrailingTerm(e.getAttribute("termType"), e.getAttribute("termValue"));
			    	}
				}
			}
			 
			searchUrlSpecs.add(searchUrlSpec);
		}
	}
	
	public Element processRecord(String logRecord, Document document) {
		String methodName = "processRecord";
		logger.entering(sourceClass, methodName);
	
		PatternMatcher matcher = RegExpUtils.getPatternMatcher();
		PatternMatcher timeStampMatcher = RegExpUtils.getPatternMatcher();
		PatternMatcher searchStringMatcher = RegExpUtils.getPatternMatcher();
		
		Element searchUrlInfo = null;
		
		String timestamp = null;
		
		try {
			// The local name hides the field; this.indicatorPattern is the configured string.
			Pattern indicatorPattern = RegExpUtils.getPattern(this.indicatorPattern);

	        // A record without the indicator returns null at once, before any timestamp or key
	        // work.
	        if (!matcher.contains(logRecord, indicatorPattern)) {
	        	return null;
	        }
		         
	        if (timeStampPattern != null) {
	        	if (timeStampMatcher.contains(logRecord, RegExpUtils.getPattern(timeStampPattern))) {
	        		timestamp = timeStampMatcher.getMatch().group(1);
	        	}
        	}

	        searchStringMatcher.contains(logRecord, RegExpUtils.getPattern(searchStringPattern));
	        // The key is group 1 of the search-string match; for a record containing code ABC123
	        // and the pattern code ([A-Z0-9]+), the key is ABC123.
	        String searchStringMatch = searchStringMatcher.getMatch().group(1);
	        
	        if (searchStringMatch != null) {
	    		 // Key seen before: every searchUrlInfo with the same searchKey gets lastTimestamp
	    		 // and logRecord replaced and repetitions raised by one, for example from 2 to 3,
	    		 // and null is returned.
	    		 if (matchedSearchStrings.contains(searchStringMatch)) {
    				 NodeList nl = null;
    				 Element e = null;
	    			 nl = document.getElementsByTagName("searchUrlInfo");
	    			 // With no searchUrlInfo elements in the document there is nothing to update.
	    			 if (nl == null || nl.getLength() <= 0) return null;
	    			 for ( int i = 0; i < nl.getLength(); ++i ) {
	    				 e = (Element)nl.item(i);
	    				 if (e.getAttribute("searchKey").equals(searchStringMatch) ) { 
				        		    e.setAttribute("lastTimestamp", timestamp);
				        		    Integer repetitions = new Integer(e.getAttribute("repetitions"));
				        		    e.setAttribute("repetitions", new Integer(repetitions.intValue() + 1).toString());
				        			e.setAttribute("logRecord", logRecord);			    						    		 
	    				 }
	    			 }
	    			 return null;
    			 }
    			
    			 // Recorded before the element is built, so later records with this key take the
    			 // update path.
    			 matchedSearchStrings.add(searchStringMatch);
    			 // Now build the url data element
    			 searchUrlInfo = document.createElement("searchUrlInfo");
     			 SearchUrl searchUrl = null;
    			 // One url child per specification, in file order, each built by SearchUrl from
    			 // the spec and the key.
    			 for (Iterator i = searchUrlSpecs.iterator(); i.hasNext();) {
    				 searchUrlSpec = (SearchUrlSpec)i.next();
    				 searchUrl = new SearchUrl(searchUrlSpec, searchStringMatch);
    				 Element url = document.createElement("url");
    				 url.setAttribute("urlString", searchUrl.getUrl());
    				 url.setAttribute("presentationString", searchUrl.getPresentationString());
    				 searchUrlInfo.appendChild(url);
    			 }
    			 searchUrlInfo.setAttribute("searchKey", searchStringMatch);
				 searchUrlInfo.setAttribute("logRecord", logRecord);
				 searchUrlInfo.setAttribute("firstTimestamp", timestamp);
				 // The count starts at 1; the update path increments it and leaves firstTimestamp
				 // unchanged.
				 searchUrlInfo.setAttribute("repetitions", "1");
				 return searchUrlInfo;
	        }
        }
        catch(Exception e) {
	        // Any failure is logged at SEVERE, and the method then returns null.
	        logger.logp(Level.SEVERE, sourceClass, methodName, Messages.getString("ADHOC_SYMPTOM_DATA_EX"), e);
        }
		
		return null;
	}
}
