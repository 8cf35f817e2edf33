/*
 * Loads the ad hoc symptom patterns and recommendations recorded for one log file and turns
 * matching log records into recommendationInfo XML elements. The constructor reads the symptom
 * data file once and keeps one PatternItem per record element under the SymptomsForLog entry for
 * that log. processRecord is called once per log record. It remembers which patterns have matched
 * so far, returns a new element only on a pattern's first match, and otherwise updates the
 * elements already in the document. That memory lives in the instance, so a new instance starts
 * with no pattern marked as seen.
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
import org.w3c.dom.Text;

public class AutoPDAdHocSymptomData {
	private static final String Copyright = "(C) COPYRIGHT Sample Vendor Ltd., 2007. " +
            "All Rights Reserved * Licensed Materials - Property of Sample Vendor " +
            "US Government Users Restricted Rights - Use, duplication or disclosure " +
            "restricted by GSA ADP Schedule Contract with Sample Vendor Ltd.";

	private static String sourceClass;
	private static Logger logger;
	
	/**
	 * When null, processRecord skips timestamp extraction.
	 */
	private String timeStampPattern = null;
	private String logFileShortName = null;
	private Vector patternItems = new Vector();
	/**
	 * Reused as the current item while loading and as the loop cursor in processRecord, so it
	 * holds the last item visited.
	 */
	private PatternItem patternItem = null;
	/**
	 * Pattern strings already matched by an earlier record; they decide between creating a new
	 * element and updating existing ones.
	 */
	private Vector matchedPatternStrings = new Vector();
	
	static Class cachedClass = null;

	static {
		if (cachedClass == null) {
			try {
				cachedClass = Class
				.forName("com.ibm.autopd.knowledge.AutoPDAdHocSymptomData");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		sourceClass = cachedClass.getName();
		logger = SharedLogger.logger;
	}
	
	public AutoPDAdHocSymptomData(String timeStampPattern, 
			String symptomDataFile, 
			String logFileShortName) {
		this.timeStampPattern = timeStampPattern;
		this.logFileShortName = logFileShortName;
		Document document = XMLUtils
		.getDocumentFromFile(new File(symptomDataFile));
		NodeList nl = document.getElementsByTagName("SymptomsForLog");
	    Element n = null;
	    for (int i = 0; i < nl.getLength(); i++) {
	        Element candidate = (Element)nl.item(i);
	        // The loop stops on the first element whose log attribute matches. If none match, n
	        // stays null, so an empty set of records is loaded.
	        if ( candidate.getAttribute("log").equals(logFileShortName)) {
	            n = candidate;
	            break;
	        }
	    }
	    if (n != null) {
		    NodeList basicRecords = n.getChildNodes();
		    for ( int i=0; i < basicRecords.getLength(); ++i ) {
		    	// Text and comment nodes between records are skipped; each child element is one
		    	// record.
		    	if (basicRecords.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
		    	Element basicRecord = (Element)basicRecords.item(i);
		    	
		    	patternItem = new PatternItem();
		    	
		    	// Get the basic information
		    	NodeList nodeList = basicRecord.getElementsByTagName("LogRecPattern");
		    	// Exactly one LogRecPattern is expected; none or several leave the pattern null.
		    	// The pattern is the value of the element's first child, normally its text.
		    	if (nodeList.getLength() == 1) {
		    		Node node = nodeList.item(0);
		    		Node node2 = node.getFirstChild();
		    		patternItem.setPattern(node2.getNodeValue());
		    	}
		    	else {
		    		patternItem.setPattern(null);
		    	}	
		    	
		        nodeList = basicRecord.getElementsByTagName("Recommendation");
		    	// Every Recommendation below the record, at any depth, contributes its first
		    	// child's text, in document order.
		    	for ( int j = 0; j < nodeList.getLength(); ++j ) {
			    	Node node = nodeList.item(j);
			    	Element element = (Element)node;
	        		patternItem.addRecommendation(element.getFirstChild().getNodeValue());
		    	}
		    	patternItems.add(patternItem);
		    }
	    }
	}
	
	public Element processRecord(String logRecord, Document document) {
		String methodName = "processRecord";
		logger.entering(sourceClass, methodName);
	
		PatternMatcher matcher = RegExpUtils.getPatternMatcher();
		PatternMatcher timeStampMatcher = RegExpUtils.getPatternMatcher();
		
		Element columnData = null;
		
		String timestamp = null;
		
		// Patterns are tried in load order, and the first one that matches ends the call, so one
		// record yields at most one element.
		for (Iterator it = patternItems.iterator(); it.hasNext();) {
			patternItem = (PatternItem) it.next();
			
            try {
	            String patternString = patternItem.getPattern();
	            Pattern pattern = RegExpUtils.getPattern(patternString);

		         if (matcher.contains(logRecord, pattern)) {
		        	if (timeStampPattern != null) {
			        	// Wrapping the pattern in a group makes group 1 the whole timestamp match
			        	// even when the pattern has no groups of its own; for a record starting
			        	// 10:15:02 with pattern [0-9:]+, group 1 is 10:15:02.
			        	if (timeStampMatcher.contains(logRecord, RegExpUtils.getPattern("(" + timeStampPattern + ")"))) {
			        		timestamp = timeStampMatcher.getMatch().group(1);
			        	}
		        	}

		    		 // Repeat match: every recommendationInfo whose stored logRecord also matches
		    		 // this pattern gets the new timestamp and record, and null is returned so the
		    		 // caller adds nothing new.
		    		 if (matchedPatternStrings.contains(patternString)) {
	    				 NodeList nl = document.getElementsByTagName("recommendationInfo");
	    				 // With no recommendationInfo elements in the document there is nothing to
	    				 // update.
	    				 if (nl == null || nl.getLength() <= 0) return null;
	    				 Element e = null;
	    				 for ( int j = 0 ; j < nl.getLength(); ++j ) {
	    					 e = (Element)nl.item(j);
	    					 if ( matcher.contains(e.getAttribute("logRecord"), pattern) ) {
				        		    e.setAttribute("timestamp", timestamp);
				        			 e.setAttribute("logRecord", logRecord);			    						    		 
	    					 }
	    				 }
	    				 return null;
	    			 }
	    			
	    			 // Marked before the element is built, so the next record matching this
	    			 // pattern takes the update path above.
	    			 matchedPatternStrings.add(patternString);
	    			 // Now build the recommendationInfo XML element
	    			 
					columnData = document.createElement("recommendationInfo");
					columnData.setAttribute("logRecord", logRecord);
					columnData.setAttribute("timestamp", timestamp);

					// One recommendation child per recommendation text, in the order the texts
					// were loaded.
					for (Iterator it2 = patternItem.getRecommendationList().iterator(); it2.hasNext();)
					{
						String recommendation = (String) it2.next();
						Text t = document.createTextNode(recommendation);
						Element e = document.createElement("recommendation");
						e.appendChild(t);
						columnData.appendChild(e);
					}
					logger.exiting(sourceClass, methodName);
					return columnData;
		        }
	        }
	        catch(Exception e) {
		        // A failure on one pattern is logged, and the loop goes on to the next pattern.
		        logger.logp(Level.SEVERE, sourceClass, methodName, Messages.getString("ADHOC_SYMPTOM_DATA_EX"), e);
	        }
		}
		
		logger.exiting(sourceClass, methodName);
		return null;
	}
}
