/*
 * Loads log record patterns and their recommendation texts from a symptom file and turns log
 * records that match them into recommendationInfo XML elements. Each pattern refers to its
 * recommendations by uuid, and the texts are resolved through a uuid-to-text table built from the
 * same file. processRecord follows the same rule as AutoPDAdHocSymptomData.processRecord: a
 * pattern's first match creates an element, and later matches update the elements already in the
 * document. Which patterns have matched is tracked in matchedPatternStrings.
 */
package com.ibm.autopd.knowledge;

import com.ibm.autopd.internal.shared.nls.Messages;
import com.ibm.autopd.shared.core.SharedLogger;
import com.ibm.autopd.utils.RegExpUtils;
import com.ibm.autopd.utils.XMLUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class AutoPDLTASymptomData {
	private static final String Copyright = "(C) COPYRIGHT Sample Vendor Ltd., 2007. " +
            "All Rights Reserved * Licensed Materials - Property of Sample Vendor " +
            "US Government Users Restricted Rights - Use, duplication or disclosure " +
            "restricted by GSA ADP Schedule Contract with Sample Vendor Ltd.";

	private static String sourceClass;
	private static Logger logger;
	
	private Vector patternItems = new Vector();
	private Vector matchedPatternStrings = new Vector();
	private PatternItem patternItem = null;
	/**
	 * Maps a Recommendation's uuid attribute to its text; a repeated uuid keeps the text of the
	 * last element read.
	 */
	private Hashtable recs = new Hashtable();
	private String timeStampPattern = null;
	static Class cachedClass = null;

	static {
		if (cachedClass == null) {
			try {
				cachedClass = Class
				.forName("com.ibm.autopd.knowledge.AutoPDLTASymptomData");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		sourceClass = cachedClass.getName();
		logger = SharedLogger.logger;
	}
	
	public AutoPDLTASymptomData(String timeStampPattern, 
			String symptomDataFile) {
		this.timeStampPattern = timeStampPattern;
		Document document = XMLUtils
			.getDocumentFromFile(new File(symptomDataFile));
		// Every LogRecPattern in the whole file becomes one PatternItem, in document order.
		NodeList nl = document.getElementsByTagName("LogRecPattern");
		for (int i = 0 ; i < nl.getLength(); ++i) {
			Element n = (Element)nl.item(i);
			patternItem = new PatternItem();
			patternItem.setPattern(n.getFirstChild().getNodeValue());
			// Recommendations are searched at any depth under the pattern's parent element, so a
			// pattern collects the uuids of the recommendations placed next to it.
			NodeList nl2 = ((Element)n.getParentNode()).getElementsByTagName("Recommendation");
			for (int j = 0; j < nl2.getLength(); ++j) {
				Element e = (Element)nl2.item(j);
				patternItem.addRecommendation(e.getAttribute("uuid"));
			}
			patternItems.add(patternItem);
		}
		// A second pass over all Recommendation elements builds recs, so uuids can be turned into
		// text at match time.
		nl = document.getElementsByTagName("Recommendation");
		for (int i = 0; i < nl.getLength(); ++i) {
			Element e = (Element)nl.item(i);
			String text = e.getFirstChild().getNodeValue();
			recs.put(e.getAttribute("uuid"), text);
		}
		
		for (Enumeration e = recs.keys(); e.hasMoreElements(); ) {
			String recId = (String)e.nextElement();
		}
	}
	
	public Element processRecord(String logRecord, Document document) {
		String methodName = "processRecord";
		logger.entering(sourceClass, methodName);
	
		PatternMatcher matcher = RegExpUtils.getPatternMatcher();
		PatternMatcher timeStampMatcher = RegExpUtils.getPatternMatcher();
		
		Element columnData = null;
		
		String timestamp = null;
		
		// Tried in order; the first pattern that matches returns, so at most one new element is
		// produced per record.
		for (Iterator it = patternItems.iterator(); it.hasNext();) {
			patternItem = (PatternItem) it.next();
			
            try {
	            String patternString = patternItem.getPattern();
	            Pattern pattern = RegExpUtils.getPattern(patternString);

		         if (matcher.contains(logRecord, pattern)) {
		        	if (timeStampPattern != null) {
			        	// Wrapping the pattern in a group makes group 1 the whole timestamp match.
			        	if (timeStampMatcher.contains(logRecord, RegExpUtils.getPattern("(" + timeStampPattern + ")"))) {
			        		timestamp = timeStampMatcher.getMatch().group(1);
			        	}
		        	}

		    		 // Seen before: each existing recommendationInfo whose stored record matches
		    		 // this pattern gets the new timestamp and logRecord, then null is returned.
		    		 if (matchedPatternStrings.contains(patternString)) {
	    				 NodeList nl = document.getElementsByTagName("recommendationInfo");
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
	    			
	    			 // Recorded before the element is built, so later matches take the update
	    			 // path.
	    			 matchedPatternStrings.add(patternString);
	    			 // Now build the recommendationInfo XML element
	    			 
					columnData = document.createElement("recommendationInfo");
					columnData.setAttribute("logRecord", logRecord);
					columnData.setAttribute("timestamp", timestamp);

					for (Iterator it2 = patternItem.getRecommendationList().iterator(); it2.hasNext();)
					{
						String recString = (String) it2.next();
						// The stored id is a uuid, looked up in recs to get the text written into
						// the element.
						Text t = document.createTextNode((String)recs.get(recString));
						Element e = document.createElement("recommendation");
						e.appendChild(t);
						columnData.appendChild(e);
					}
					
					return columnData;
		        }
	        }
	        catch(Exception e) {
		        // Logged, and the next pattern is tried.
		        logger.logp(Level.SEVERE, sourceClass, methodName, Messages.getString("ADHOC_SYMPTOM_DATA_EX"), e);
	        }
		}
		
		return null;
	}

	/**
	 * @return the patternItems
	 */
	public Vector getPatternItems()
	{
		// Returns the Vector held by this instance itself, so callers see and can change the same
		// list.
		return patternItems;
	}

	/**
	 * @return the recs
	 */
	public Hashtable getRecs()
	{
		// Returns the table held by this instance itself, not a copy.
		return recs;
	}
	
	/**
	 * Loads the given file with a sample timestamp pattern; the instance is not used afterwards.
	 */
	public static void main(String[] args) {
		AutoPDLTASymptomData symptomData = new AutoPDLTASymptomData("([0-9]{1,2}/[0-9]{1,2}/[0-9]{1,2}\\ [0-9]{1,2}[:.][0-9]{1,2}[:.][0-9]{1,2}:[0-9]{1,3}\\ [A-Z]{1,4})",
				"c:\\temp\\lta\\output.xml");
	}
}
