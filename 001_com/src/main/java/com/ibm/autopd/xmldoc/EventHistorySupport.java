/*
 * Decides whether one event history record passes a delimiter's filter and, when it does, collects
 * the record's configured values into the analysis output. setEventHistoryMatchedInfo wraps the
 * element in an EventHistoryInfo and asks eventHistoryMatch for a verdict. On a pass it walks the
 * delimiter's groups, mapping each group's xmlTarget to one field of the record. eventHistoryMatch
 * treats the top-level matches as a conjunction and each xmlOr entry as a disjunction of its
 * children. It hands every single comparison to XMLMatch.
 */
package com.ibm.autopd.xmldoc;

import com.ibm.autopd.extract.FileAnalysisOutput;
import com.ibm.autopd.extract.MatchedInfo;
import com.ibm.autopd.shared.core.SharedLogger;
import com.ibm.autopd.utils.XMLUtils;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Filters event history records against the delimiter's matches and collects the configured groups
 * of each record that passes.
 */
public class EventHistorySupport {
	/**
	 * Class name passed as the source class to the logger's entering and logp calls in this file.
	 */
	private static String sourceClass = com.ibm.autopd.xmldoc.sharedelements.EventHistorySupport_V2.class.getName();
    private static Logger logger = SharedLogger.logger;
    
    public static String eventHistoryPre = "<event-history>";
    public static String eventHistoryEnd = "</event-history>";

    
    /**
     * Handles exactly one record element per call and adds at most one MatchedInfo to
     * fileAnalysisOutput. A failing record is only logged at FINE and leaves the output untouched.
     */
    public static void setEventHistoryMatchedInfo(XMLDelimiterInfo info, Element element, String matchedInfoContent, FileAnalysisOutput fileAnalysisOutput) throws Exception{
    	String methodName = "setEventHistoryMatchedInfo";
		logger.entering( sourceClass, methodName);
		// Created before filtering but handed to fileAnalysisOutput only when the record passes,
		// so a rejected record leaves no trace in the output.
		MatchedInfo matchedInfo = new MatchedInfo();
    	boolean isFiltered = false;
    	// The filter and the group extraction below read the same EventHistoryInfo, so a field is
    	// taken from the element the same way in both places.
    	EventHistoryInfo eventInfo = new EventHistoryInfo(element);
    	isFiltered = eventHistoryMatch(info,eventInfo);
    	if (isFiltered){
    		logger.logp(Level.FINE, sourceClass, methodName,info.getLogRecordElementType() + " with start timestamp " + eventInfo.getStartTimestamp() + " passed the filter.");
        	// Groups are visited in declaration order, so addGroup is called in that order. A
        	// group whose xmlTarget is none of the seven names below is silently skipped and adds
        	// nothing.
        	Vector groups = (Vector) (info.getGroupsInfo().getGroups());
            for(Iterator j = (groups.iterator()); j.hasNext(); ) {
            	XMLGroupInfo groupInfo = (XMLGroupInfo) j.next();
            	// entireUpdateEvent keeps the whole record, turned into XML text by
            	// XMLUtils.encodeXML, instead of a single field.
            	if (("entireUpdateEvent").equalsIgnoreCase(groupInfo.getXmlTarget())){
            		matchedInfo.addGroup(groupInfo.getDisplayName(), XMLUtils.encodeXML(element));
            	} else if (("updateEventId").equalsIgnoreCase(groupInfo.getXmlTarget())){
            		matchedInfo.addGroup(groupInfo.getDisplayName(), eventInfo.getId());
            	} else if (("updateAction").equalsIgnoreCase(groupInfo.getXmlTarget())){
            		matchedInfo.addGroup(groupInfo.getDisplayName(), eventInfo.getUpdateAction());
            	} else if (("updateType").equalsIgnoreCase(groupInfo.getXmlTarget())){
            		matchedInfo.addGroup(groupInfo.getDisplayName(), eventInfo.getUpdateType());
            	} else if (("updateEventStartTimestamp").equalsIgnoreCase(groupInfo.getXmlTarget())){
            		matchedInfo.addGroup(groupInfo.getDisplayName(), eventInfo.getStartTimestamp());
            	} else if (("updateEventEndTimestamp").equalsIgnoreCase(groupInfo.getXmlTarget())){
            		matchedInfo.addGroup(groupInfo.getDisplayName(), eventInfo.getEndTimestamp());
            	} else if (("updateEventResult").equalsIgnoreCase(groupInfo.getXmlTarget())){
            		matchedInfo.addGroup(groupInfo.getDisplayName(), eventInfo.getResult());
            	}
            }
            // The format and output names come from the formatref element inside xmlGroups; when
            // the delimiter had no formatref, both are null.
            String formatName = info.getGroupsInfo().getFormatName();
            fileAnalysisOutput.addContent(info.getGroupsInfo().getOutputName(), formatName, matchedInfo);
    	} else {
    		logger.logp(Level.FINE, sourceClass, methodName,info.getLogRecordElementType() + " with start timestamp " + eventInfo.getStartTimestamp() + " did not pass the filter.");
    	}
    }
    
    /**
     * Returns true only if every top-level match passes. The first failing atom or unsatisfied
     * xmlOr returns false at once, and later entries are not evaluated. For example, the matches
     * [stringAtom updateType "INSTALL", xmlOr{numericAtom updateEventResult equalTo 0, stringAtom
     * updateAction "rollback"}] pass a record with type "INSTALL_FIX" and result "0". The pattern
     * is found inside the type, and the first Or child already succeeds, so the second is skipped.
     */
    private static boolean eventHistoryMatch(XMLDelimiterInfo info, EventHistoryInfo eventInfo){
        Vector xmlMatches = info.getXmlMatches();
        Iterator it = xmlMatches.iterator();
        while (it.hasNext()){
        	boolean negated = false;
        	XMLMatchInfo xmlMatch = (XMLMatchInfo) it.next();
        	// xmlOr entries carry no negated attribute
        	if (xmlMatch.isNegated()){
        		negated = true;
        	}
        	// Type and target names are compared case-insensitively. An atom whose type or target
        	// is none of the recognised names imposes no condition and lets the record through.
        	if (xmlMatch.getType().equalsIgnoreCase("xmlStringAtom")){
        		// A string atom's value is a regular expression searched for within the selected
        		// record field, with the atom's negation inverting the outcome.
        		if (xmlMatch.getXmlTarget().equalsIgnoreCase("updateEventId")){
        			if (!XMLMatch.xmlStringMatch(xmlMatch.getValue(),eventInfo.getId(),negated)){
        				return false; }
        		} 
        		if (xmlMatch.getXmlTarget().equalsIgnoreCase("updateAction")){
            			if (!XMLMatch.xmlStringMatch(xmlMatch.getValue(),eventInfo.getUpdateAction(),negated)){
            				return false; }
            	} 
        		if (xmlMatch.getXmlTarget().equalsIgnoreCase("updateType")){
            			if (!XMLMatch.xmlStringMatch(xmlMatch.getValue(),eventInfo.getUpdateType(),negated)){
            				return false; }
            	} 
        		if (xmlMatch.getXmlTarget().equalsIgnoreCase("updateEventStartTimestamp")){
        			if (!XMLMatch.xmlStringMatch(xmlMatch.getValue(),eventInfo.getStartTimestamp(),negated)){
        				return false; }
        		} 
        		if (xmlMatch.getXmlTarget().equalsIgnoreCase("updateEventEndTimestamp")){
        			if (!XMLMatch.xmlStringMatch(xmlMatch.getValue(),eventInfo.getEndTimestamp(),negated)){
        				return false; }
        		} 
        		if (xmlMatch.getXmlTarget().equalsIgnoreCase("updateEventResult")){
        			if (!XMLMatch.xmlStringMatch(xmlMatch.getValue(),eventInfo.getResult(),negated)){
        				return false; }
        		} 
        	} 

        	// A numeric atom compares the record field, as the left side, against the filter
        	// value, as the right side. For example, operator lessThan with value 100 passes a
        	// result of 42, because 42 < 100.
        	if (xmlMatch.getType().equalsIgnoreCase("xmlNumericAtom")){
        		if (xmlMatch.getXmlTarget().equalsIgnoreCase("updateEventId")){
        			if (!XMLMatch.xmlNumericMatch(xmlMatch.getValue(),eventInfo.getId(),xmlMatch.getOperator(),negated)){
        				return false; }
        		} 
        		if (xmlMatch.getXmlTarget().equalsIgnoreCase("updateAction")){
    				if (!XMLMatch.xmlNumericMatch(xmlMatch.getValue(),eventInfo.getUpdateAction(),xmlMatch.getOperator(),negated)){
    					return false; }
        		} 
        		if (xmlMatch.getXmlTarget().equalsIgnoreCase("updateType")){
    				if (!XMLMatch.xmlNumericMatch(xmlMatch.getValue(),eventInfo.getUpdateType(),xmlMatch.getOperator(),negated)){
    					return false; }
        		} 
        		if (xmlMatch.getXmlTarget().equalsIgnoreCase("updateEventStartTimestamp")){
        			if (!XMLMatch.xmlNumericMatch(xmlMatch.getValue(),eventInfo.getStartTimestamp(),xmlMatch.getOperator(),negated)){
        				return false; }
        		}  
        		if (xmlMatch.getXmlTarget().equalsIgnoreCase("updateEventEndTimestamp")){
    				if (!XMLMatch.xmlNumericMatch(xmlMatch.getValue(),eventInfo.getEndTimestamp(),xmlMatch.getOperator(),negated)){
    					return false; }
        		} 
        		if (xmlMatch.getXmlTarget().equalsIgnoreCase("updateEventResult")){
    				if (!XMLMatch.xmlNumericMatch(xmlMatch.getValue(),eventInfo.getResult(),xmlMatch.getOperator(),negated)){
    					return false; }
        		}
        	} 
        	
        	// An xmlOr passes when at least one child passes. With no element children,
        	// orSatisfied stays false, so an empty xmlOr rejects every record. A nested xmlOr
        	// child matches neither atom branch and therefore never counts as passing.
        	if (xmlMatch.getType().equalsIgnoreCase("xmlOr")){
                Vector xmlOrMatches = xmlMatch.getXmlMatches();
                Iterator it2 = xmlOrMatches.iterator();
                boolean orSatisfied = false;
                // Stops at the first child that passes. Each child is tested with its own negated
                // flag.
                while (it2.hasNext() && !orSatisfied){
                	XMLMatchInfo xmlOrMatch = (XMLMatchInfo) it2.next();
                	negated = xmlOrMatch.isNegated();
                	// The targets form an else-if chain, so each child tests at most one field.
                	if (xmlOrMatch.getType().equalsIgnoreCase("xmlStringAtom")){
                		if (xmlOrMatch.getXmlTarget().equalsIgnoreCase("updateEventId")){
                			if (XMLMatch.xmlStringMatch(xmlOrMatch.getValue(),eventInfo.getId(),negated)){
                				orSatisfied = true; }
                		} 
                		else if (xmlOrMatch.getXmlTarget().equalsIgnoreCase("updateAction")){
                			if (XMLMatch.xmlStringMatch(xmlOrMatch.getValue(),eventInfo.getUpdateAction(),negated)){
                				orSatisfied = true; }
                		} 
                		else if (xmlOrMatch.getXmlTarget().equalsIgnoreCase("updateType")){
                			if (XMLMatch.xmlStringMatch(xmlOrMatch.getValue(),eventInfo.getUpdateType(),negated)){
                				orSatisfied = true; }
                		} 
                		else if (xmlOrMatch.getXmlTarget().equalsIgnoreCase("updateEventStartTimestamp")){
            				if (XMLMatch.xmlStringMatch(xmlOrMatch.getValue(),eventInfo.getStartTimestamp(),negated)){
            					orSatisfied = true; }
                		} 
                		else if (xmlOrMatch.getXmlTarget().equalsIgnoreCase("updateEventEndTimestamp")){
            				if (XMLMatch.xmlStringMatch(xmlOrMatch.getValue(),eventInfo.getEndTimestamp(),negated)){
            					orSatisfied = true; }
                		}  
                		else if (xmlOrMatch.getXmlTarget().equalsIgnoreCase("updateEventResult")){
            				if (XMLMatch.xmlStringMatch(xmlOrMatch.getValue(),eventInfo.getResult(),negated)){
            					orSatisfied = true; }
                		}
                	} 

                	// Numeric children compare exactly like top-level numeric atoms, using the
                	// child's own operator and value.
                	if (xmlOrMatch.getType().equalsIgnoreCase("xmlNumericAtom")){
                		if (xmlOrMatch.getXmlTarget().equalsIgnoreCase("updateEventId")){
                			if (XMLMatch.xmlNumericMatch(xmlOrMatch.getValue(),eventInfo.getId(),xmlOrMatch.getOperator(),negated)){
                				orSatisfied = true; }
                		} 
                		else if (xmlOrMatch.getXmlTarget().equalsIgnoreCase("updateAction")){
            				if (XMLMatch.xmlNumericMatch(xmlOrMatch.getValue(),eventInfo.getUpdateAction(),xmlOrMatch.getOperator(),negated)){
            					orSatisfied = true; }
                		} 
                		else if (xmlOrMatch.getXmlTarget().equalsIgnoreCase("updateType")){
            				if (XMLMatch.xmlNumericMatch(xmlOrMatch.getValue(),eventInfo.getUpdateType(),xmlOrMatch.getOperator(),negated)){
            					orSatisfied = true; }
                		} 
                		else if (xmlOrMatch.getXmlTarget().equalsIgnoreCase("updateEventStartTimestamp")){
            				if (XMLMatch.xmlNumericMatch(xmlOrMatch.getValue(),eventInfo.getStartTimestamp(),xmlOrMatch.getOperator(),negated)){
            					orSatisfied = true; }
                		}  
                		else if (xmlOrMatch.getXmlTarget().equalsIgnoreCase("updateEventEndTimestamp")){
            				if (XMLMatch.xmlNumericMatch(xmlOrMatch.getValue(),eventInfo.getEndTimestamp(),xmlOrMatch.getOperator(),negated)){
            					orSatisfied = true; }
                		} 
                		else if (xmlOrMatch.getXmlTarget().equalsIgnoreCase("updateEventResult")){
            				if (XMLMatch.xmlNumericMatch(xmlOrMatch.getValue(),eventInfo.getResult(),xmlOrMatch.getOperator(),negated)){
            					orSatisfied = true; }
                		}
                	}
                }
                // Every child was tried and none passed, so the whole conjunction fails.
                if (!orSatisfied){
                	return false;
                }
        	}
        } 

        // Reached only when no match failed, so a non-empty list means the record passes.
        if (xmlMatches.size() > 0){ 
        	return(true); }

        else { 
            // With no matches, the result depends on matchAll alone. It is compared exactly and
            // case-sensitively, unlike isNegated, so "true" or "1" accepts every record while
            // "TRUE" or an empty attribute rejects every record.
            if ((info.getMatchAll().equals("true")) || (info.getMatchAll().equals("1")) ){
            	return(true); }
            else { 
            	return(false); }}
	}
}
