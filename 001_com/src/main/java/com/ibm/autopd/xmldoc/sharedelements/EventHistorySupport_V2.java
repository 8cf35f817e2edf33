/*
 * Decides whether one event-history XML element passes a delimiter's filter and, when it does,
 * records the element's fields as named groups in the analysis output. setEventHistoryMatchedInfo
 * wraps the element in an EventHistoryInfo and asks eventHistoryMatch for a verdict. On a pass it
 * walks the delimiter's configured groups, copies the selected fields into a fresh MatchedInfo_V2,
 * and adds that under the delimiter's output and format names. The filter is a conjunction of
 * string atoms, numeric atoms and xmlOr groups, each aimed at one of six event fields by a
 * case-insensitive target name. Both methods share a static logger and the class name captured at
 * class load for their entry, exit and FINE trace messages.
 */
package com.ibm.autopd.xmldoc.sharedelements;

import com.ibm.autopd.extract.sharedelements.FileAnalysisOutput_V2;
import com.ibm.autopd.extract.sharedelements.MatchedInfo_V2;
import com.ibm.autopd.shared.core.SharedLogger;
import com.ibm.autopd.utils.sharedelements.XMLUtils_V2;
import com.ibm.autopd.xmldoc.EventHistoryInfo;
import com.ibm.autopd.xmldoc.XMLDelimiterInfo;
import com.ibm.autopd.xmldoc.XMLGroupInfo;
import com.ibm.autopd.xmldoc.XMLMatch;
import com.ibm.autopd.xmldoc.XMLMatchInfo;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class EventHistorySupport_V2{

	private static String sourceClass;
	private static Logger logger;
	static Class classRef;
	static {
		// classRef starts null, so the first access loads this class by its literal name and
		// caches it; the resulting name is the source class passed to every logp, entering and
		// exiting call.
		sourceClass = (classRef == null ? (classRef = classForName("com.ibm.autopd.xmldoc.sharedelements.EventHistorySupport_V2"))
				: classRef).getName();
		logger = SharedLogger.logger;
	}

	public  static String eventHistoryPre = "<event-history>";
	public  static String eventHistoryEnd = "</event-history>";

	/**
	 * Rethrows a missing class as NoClassDefFoundError, an unchecked error, so the static
	 * initializer needs no checked-exception handling.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

    public static void setEventHistoryMatchedInfo(XMLDelimiterInfo delimiterInfo, Element contentFile, String uid, FileAnalysisOutput_V2 fileAnalysisInfo) throws Exception{
    	String methodName = "setEventHistoryMatchedInfo";
    	logger.entering(sourceClass, methodName);

		MatchedInfo_V2 matchedInfo = new MatchedInfo_V2();
		EventHistoryInfo eventHistoryInfo = new EventHistoryInfo(contentFile);

		if(eventHistoryMatch(delimiterInfo, eventHistoryInfo)){
	    	String s = delimiterInfo.getLogRecordElementType()+" with start timestamp "
						+ eventHistoryInfo.getStartTimestamp()+" passed the filter.";
	    	logger.logp(Level.FINE, sourceClass, methodName, s);

			// add to the matchedInfo          	
	        Iterator groupsIter = delimiterInfo.getGroupsInfo().getGroups().iterator();
	        // Each group picks one field by its xmlTarget, compared without case, and stores it
	        // under its display name; for example a group with target "UpdateType" and display
	        // name "Type" adds ("Type", the event's update type). A target outside the seven names
	        // below adds nothing, and "entireUpdateEvent" stores the whole element as encoded XML
	        // rather than a single field.
	        while(groupsIter.hasNext()){
	        	XMLGroupInfo group = (XMLGroupInfo)groupsIter.next();
	
	        	if ("entireUpdateEvent".equalsIgnoreCase(group.getXmlTarget())) {
	        		matchedInfo.addGroup(group.getDisplayName(), XMLUtils_V2.encodeXML(contentFile));
				} else
	        	if ("updateEventId".equalsIgnoreCase(group.getXmlTarget())) {
	        		matchedInfo.addGroup(group.getDisplayName(), eventHistoryInfo.getId());
				}else
	        	if ("updateAction".equalsIgnoreCase(group.getXmlTarget())) {
	        		matchedInfo.addGroup(group.getDisplayName(), eventHistoryInfo.getUpdateAction());
				} else
	        	if ("updateType".equalsIgnoreCase(group.getXmlTarget())) {
		        	matchedInfo.addGroup(group.getDisplayName(), eventHistoryInfo.getUpdateType());
				} else
				if ("updateEventStartTimestamp".equalsIgnoreCase(group.getXmlTarget())) {
	        		matchedInfo.addGroup(group.getDisplayName(), eventHistoryInfo.getStartTimestamp());
				} else
				if ("updateEventEndTimestamp".equalsIgnoreCase(group.getXmlTarget())) {
				    	matchedInfo.addGroup(group.getDisplayName(), eventHistoryInfo.getEndTimestamp());
				} else
	        	if ("updateEventResult".equalsIgnoreCase(group.getXmlTarget())) {
	        		matchedInfo.addGroup(group.getDisplayName(), eventHistoryInfo.getResult());
				}
	        }

			// have to add the result to the fileAnalysisInfo
			String formatName = delimiterInfo.getGroupsInfo().getFormatName();
			// Reached only after the filter passed, so each passing event element adds one content
			// entry holding whatever groups were collected above, possibly none.
			fileAnalysisInfo.addContent(delimiterInfo.getGroupsInfo().getOutputName(), formatName, matchedInfo);
		}else{
			String s = delimiterInfo.getLogRecordElementType()+" with start timestamp "
			+ eventHistoryInfo.getStartTimestamp()+" did not pass the filter.";
			logger.logp(Level.FINE, sourceClass, methodName, s);

		}

    	logger.exiting(sourceClass, methodName);


    }


    /*
     * every filter element in delimiterInfo must match; an xmlOr element matches
     * when at least one of its children matches.
     */
   private static boolean eventHistoryMatch(XMLDelimiterInfo delimiterInfo, EventHistoryInfo eventHistoryInfo){

        // for each xmlMatch object
        Vector xmlMatches = delimiterInfo.getXmlMatches();
        // Any entry that fails returns false at once, so later entries are not evaluated; an entry
        // whose type is none of xmlStringAtom, xmlNumericAtom or xmlOr imposes no condition.
        Iterator xmlMatchIter = xmlMatches.iterator();
        while(xmlMatchIter.hasNext()){
        	// Reset on every entry so a negated entry does not carry its flag to the next one.
        	boolean negated = false;
        	XMLMatchInfo xmlMatch = (XMLMatchInfo)xmlMatchIter.next();
        	// Only "true" or "1", in any case, turns on negation; any other value leaves the match
        	// plain, as does the null of an xmlOr entry.
        	if(xmlMatch.isNegated()){
           		negated = true;
        	}
 
        	if(xmlMatch.getType().equalsIgnoreCase("xmlStringAtom")){
  		
        		// These are independent ifs, not an else-if chain, and a target equal to none of
        		// the six field names leaves the atom without any effect, so it passes.
        		if(xmlMatch.getXmlTarget().equalsIgnoreCase("updateEventId")){
        			if(!XMLMatch.xmlStringMatch(xmlMatch.getValue(), eventHistoryInfo.getId(), negated))
           				return false;
       			}
     		
        		if(xmlMatch.getXmlTarget().equalsIgnoreCase("updateAction")){
        			if(!XMLMatch.xmlStringMatch(xmlMatch.getValue(), eventHistoryInfo.getUpdateAction(), negated))
           				return false;
       			}
        		if(xmlMatch.getXmlTarget().equalsIgnoreCase("updateType")){
        			if(!XMLMatch.xmlStringMatch(xmlMatch.getValue(), eventHistoryInfo.getUpdateType(), negated))
           				return false;
      		}
        		if(xmlMatch.getXmlTarget().equalsIgnoreCase("updateEventStartTimestamp")){
        			if(!XMLMatch.xmlStringMatch(xmlMatch.getValue(), eventHistoryInfo.getStartTimestamp(), negated))
            				return false;
        		}

        		if(xmlMatch.getXmlTarget().equalsIgnoreCase("updateEventEndTimestamp")){
        			if(!XMLMatch.xmlStringMatch(xmlMatch.getValue(), eventHistoryInfo.getEndTimestamp(), negated))
            				return false;
        		}


        		if(xmlMatch.getXmlTarget().equalsIgnoreCase("updateEventResult")){
        			if(!XMLMatch.xmlStringMatch(xmlMatch.getValue(), eventHistoryInfo.getResult(), negated))
          				return false;
        		}

        	}

        	// Numeric atoms also hand the entry's operator to xmlNumericMatch, which decides the
        	// comparison; the string form above takes no operator.
        	if(xmlMatch.getType().equalsIgnoreCase("xmlNumericAtom")){
        		if(xmlMatch.getXmlTarget().equalsIgnoreCase("updateEventId")){
        			if(!XMLMatch.xmlNumericMatch(xmlMatch.getValue(), eventHistoryInfo.getId(), xmlMatch.getOperator(), negated))
           				return false;
        		}
        		if(xmlMatch.getXmlTarget().equalsIgnoreCase("updateAction")){
        			if(!XMLMatch.xmlNumericMatch(xmlMatch.getValue(), eventHistoryInfo.getUpdateAction(), xmlMatch.getOperator(), negated))
           				return false;
        		}
        		if(xmlMatch.getXmlTarget().equalsIgnoreCase("updateType")){
        			if(!XMLMatch.xmlNumericMatch(xmlMatch.getValue(), eventHistoryInfo.getUpdateType(), xmlMatch.getOperator(), negated))
           				return false;
        		}
        		if(xmlMatch.getXmlTarget().equalsIgnoreCase("updateEventStartTimestamp")){
        			if(!XMLMatch.xmlNumericMatch(xmlMatch.getValue(), eventHistoryInfo.getStartTimestamp(), xmlMatch.getOperator(), negated))
            			return false;
        		}
        		if(xmlMatch.getXmlTarget().equalsIgnoreCase("updateEventEndTimestamp")){
        			if(!XMLMatch.xmlNumericMatch(xmlMatch.getValue(), eventHistoryInfo.getEndTimestamp(), xmlMatch.getOperator(), negated))
            			return false;
        		}
        		if(xmlMatch.getXmlTarget().equalsIgnoreCase("updateEventResult")){
        			if(!XMLMatch.xmlNumericMatch(xmlMatch.getValue(), eventHistoryInfo.getResult(), xmlMatch.getOperator(), negated))
          				return false;
        		}
        	  }

        	// An xmlOr passes when its first child matches, and the remaining children are
        	// skipped. Each child is checked with its own negated flag.
        	if(xmlMatch.getType().equalsIgnoreCase("xmlOr")){
        		// xmlOr
        		Vector xmlMatchVector = xmlMatch.getXmlMatches();
        		Iterator childXmlMatchesIter = xmlMatchVector.iterator();
        		// stop ends the child loop at the first child that matches, so children after it
        		// are not checked; matched records whether any child did.
        		boolean stop = false;
        		boolean matched = false;
        		// Example: children updateAction "install" and updateType "fix" against an event
        		// whose action the first child rejects but whose type the second accepts; the
        		// first pass leaves matched false, the second sets matched and stop, and the loop
        		// ends.
        		while(childXmlMatchesIter.hasNext() && !stop){

        			XMLMatchInfo xmlMatchInfo = (XMLMatchInfo)childXmlMatchesIter.next();  
        			// The child's own flag replaces the one read for the enclosing xmlOr entry;
        			// because negated is reset at the top of the outer loop, this does not leak
        			// into the next entry.
        			negated = xmlMatchInfo.isNegated();
        			if(xmlMatchInfo.getType().equalsIgnoreCase("xmlStringAtom")){
        				// Unlike the top-level atoms, targets here form an else-if chain, and an
        				// unknown target or unknown child type counts as not matching rather than
        				// passing.
        				if(xmlMatchInfo.getXmlTarget().equalsIgnoreCase("updateEventId")){
        					if(XMLMatch.xmlStringMatch(xmlMatchInfo.getValue(), eventHistoryInfo.getId(), negated)) {
        						matched = true;
        						stop = true;     					      					
        					}
        				}
        				else if(xmlMatchInfo.getXmlTarget().equalsIgnoreCase("updateAction")){
        					if(XMLMatch.xmlStringMatch(xmlMatchInfo.getValue(), eventHistoryInfo.getUpdateAction(), negated)){
        						matched = true;
        						stop = true;
        					}
        				}
        				else if(xmlMatchInfo.getXmlTarget().equalsIgnoreCase("updateType")){
        					if(XMLMatch.xmlStringMatch(xmlMatchInfo.getValue(), eventHistoryInfo.getUpdateType(), negated)){
        						matched = true;
    		        			stop = true;
        					}
        				}
        				else if(xmlMatchInfo.getXmlTarget().equalsIgnoreCase("updateEventStartTimestamp")){
        					if(XMLMatch.xmlStringMatch(xmlMatchInfo.getValue(), eventHistoryInfo.getStartTimestamp(), negated)){
        						matched = true;
    		        			stop = true;
        					}
      				}
        				else if(xmlMatchInfo.getXmlTarget().equalsIgnoreCase("updateEventEndTimestamp")){
        					if(XMLMatch.xmlStringMatch(xmlMatchInfo.getValue(), eventHistoryInfo.getEndTimestamp(), negated)){
        						matched = true;
        						stop = true;
        					}
        				}

        				else if(xmlMatchInfo.getXmlTarget().equalsIgnoreCase("updateEventResult")){
        					if(XMLMatch.xmlStringMatch(xmlMatchInfo.getValue(), eventHistoryInfo.getResult(), negated)){
        						matched = true;
        						stop = true;
        					}
        				}
        			}
  
        			if(xmlMatchInfo.getType().equalsIgnoreCase("xmlNumericAtom")){
        				if(xmlMatchInfo.getXmlTarget().equalsIgnoreCase("updateEventId")){
        					if(XMLMatch.xmlNumericMatch(xmlMatchInfo.getValue(), eventHistoryInfo.getId(), xmlMatchInfo.getOperator(), negated)){
        						matched = true;
        						stop = true;        					      					
        					}
        				}
        				else if(xmlMatchInfo.getXmlTarget().equalsIgnoreCase("updateAction")){
        					if(XMLMatch.xmlNumericMatch(xmlMatchInfo.getValue(), eventHistoryInfo.getUpdateAction(), xmlMatchInfo.getOperator(), negated)){
        						matched = true;
     		        			stop = true;
        					}
        				}
        				else if(xmlMatchInfo.getXmlTarget().equalsIgnoreCase("updateType")){
        					if(XMLMatch.xmlNumericMatch(xmlMatchInfo.getValue(), eventHistoryInfo.getUpdateType(), xmlMatchInfo.getOperator(), negated)){
        						matched = true;
     		        			stop = true;
        					}
      				}
        				else if(xmlMatchInfo.getXmlTarget().equalsIgnoreCase("updateEventStartTimestamp")){
        					if(XMLMatch.xmlNumericMatch(xmlMatchInfo.getValue(), eventHistoryInfo.getStartTimestamp(), xmlMatchInfo.getOperator(), negated)){
        						matched = true;
     		        			stop = true;
        					}
        				}
        				else if(xmlMatchInfo.getXmlTarget().equalsIgnoreCase("updateEventEndTimestamp")){
        					if(XMLMatch.xmlNumericMatch(xmlMatchInfo.getValue(), eventHistoryInfo.getEndTimestamp(), xmlMatchInfo.getOperator(), negated)){
        						matched = true;
        						stop = true;
        					}
        				}
        				else if(xmlMatchInfo.getXmlTarget().equalsIgnoreCase("updateEventResult")){
        					if(XMLMatch.xmlNumericMatch(xmlMatchInfo.getValue(), eventHistoryInfo.getResult(), xmlMatchInfo.getOperator(), negated)){
        						matched = true;        						
        						stop = true;
        					}
        				}
        			}
        		}
        		// An xmlOr with no children, or with none that match, fails the whole filter.
        		if(matched == false){
        			return false;
        		}
        	}
       }

   		// Reaching here means no entry returned false. An empty match list passes only when
   		// matchAll is exactly "true" or "1", compared with case, so "TRUE" or "yes" makes an
   		// unfiltered delimiter reject every event.
   		if(xmlMatches.size() > 0){
    		// every filter element of the delimiter matched
   			return true;
   		}else if(delimiterInfo.getMatchAll().equals("true") ||
    			delimiterInfo.getMatchAll().equals("1")){
    		// no filter elements in the start delimiter
    		return true;
    	}
   		return false;  	
    }
 
    
}
