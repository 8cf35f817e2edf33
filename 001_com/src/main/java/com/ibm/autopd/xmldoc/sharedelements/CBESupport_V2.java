/*
 * Decides whether one CommonBaseEvent element passes the match rules held in an XMLDelimiterInfo,
 * and if it does, records selected fields of it as output. setCBEMatchedInfo wraps the element in
 * a CBEInfo, whose situation category, severity, timestamp and message id serve both the filter in
 * cbeMatch and the group values. Those values are copied into a MatchedInfo_V2, which is added to
 * the FileAnalysisOutput_V2 under the groups' output and format names. cbeMatch treats the
 * top-level match entries as an AND and each xmlOr entry as an OR over its members. The static
 * strings hold the opening and closing tags of a CommonBaseEvents root with its namespace and
 * schema location.
 */
package com.ibm.autopd.xmldoc.sharedelements;

import com.ibm.autopd.extract.sharedelements.FileAnalysisOutput_V2;
import com.ibm.autopd.extract.sharedelements.MatchedInfo_V2;
import com.ibm.autopd.shared.core.SharedLogger;
import com.ibm.autopd.utils.sharedelements.XMLUtils_V2;
import com.ibm.autopd.xmldoc.CBEInfo;
import com.ibm.autopd.xmldoc.XMLDelimiterInfo;
import com.ibm.autopd.xmldoc.XMLGroupInfo;
import com.ibm.autopd.xmldoc.XMLMatch;
import com.ibm.autopd.xmldoc.XMLMatchInfo;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class CBESupport_V2
{
    private static String sourceClass;
    private static Logger logger;
    public static String version101Pre;
    public static String version101End;

	static Class class$com$ibm$autopd$xmldoc$sharedelements$CBESupport_V2;
    
    static 
    {
        if (class$com$ibm$autopd$xmldoc$sharedelements$CBESupport_V2 == null) {
            try {
                class$com$ibm$autopd$xmldoc$sharedelements$CBESupport_V2 = 
                    Class.forName("com.ibm.autopd.xmldoc.sharedelements.CBESupport_V2");
            } catch (ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }
        }

        sourceClass = class$com$ibm$autopd$xmldoc$sharedelements$CBESupport_V2.getName();
        logger = SharedLogger.logger;

        version101Pre = "<CommonBaseEvents xmlns=\"http://www.ibm.com/AC/commonbaseevent1_0_1\"\n " +
                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                " xsi:schemaLocation=\"http://www.ibm.com/AC/commonbaseevent1_0_1 commonbaseevent1_0_1.xsd\">";
        version101End = "</CommonBaseEvents>";

    }

    /**
       @param xdi: xmlDel to be used for extraction of CBEInfo from CommonBaseEvent logs
       @param e: Element (DOM), which is a CommonBaseEvent
       @param originPath: path of original CommonBaseEvent log file (not used)
       @param outAnalyzer: outputAnalyzer to collect output
    */

    public static void setCBEMatchedInfo(XMLDelimiterInfo xdi,
                                         Element e,
                                         String originPath,
                                         FileAnalysisOutput_V2 outAnalyzer) throws Exception
    {

        final String methodName = "setCBEMatchedInfo";

        logger.entering(sourceClass,methodName);
        
    	// Each call makes one MatchedInfo_V2 and one CBEInfo, and that CBEInfo supplies the values
    	// for both the filter and the groups.
    	MatchedInfo_V2 mInfo = new MatchedInfo_V2();
    	CBEInfo cbeInfo = new CBEInfo(e);

            // An event that fails the filter only produces a FINE log line, and nothing is added
            // to outAnalyzer.
            if (cbeMatch(xdi,cbeInfo)) {
            	
            	String msg = xdi.getLogRecordElementType() + " with start timestamp " +
                          cbeInfo.getTimestamp() + " passed the filter.";
            	logger.logp(Level.FINE,
            			    sourceClass,
            			    methodName,
            			    msg);           				
            	//add groups and content to matchedInfo
            	for (Iterator iter = xdi.getGroupsInfo().getGroups().iterator();iter.hasNext();) {
            		
            		// Each group's xmlTarget picks its value by a case-insensitive comparison. A
            		// target outside the five names adds nothing for that group, and groups are
            		// added in the order getGroups returns them.
            		XMLGroupInfo xgi = (XMLGroupInfo) iter.next();
            		
            		if ("entireCBE".equalsIgnoreCase(xgi.getXmlTarget())) {
            			// entireCBE stores the whole element, passed through
            			// XMLUtils_V2.encodeXML, rather than one extracted field.
            			mInfo.addGroup(xgi.getDisplayName(),XMLUtils_V2.encodeXML(e));            		            		
            		} else if ("cbeSituationCategory".equalsIgnoreCase(xgi.getXmlTarget())) {
            			mInfo.addGroup(xgi.getDisplayName(),cbeInfo.getSitCat());
            		} else if ("cbeSeverity".equalsIgnoreCase(xgi.getXmlTarget())) {
            			mInfo.addGroup(xgi.getDisplayName(),cbeInfo.getSeverity());
            		} else if ("cbeTimestamp".equalsIgnoreCase(xgi.getXmlTarget())) {
            			mInfo.addGroup(xgi.getDisplayName(),cbeInfo.getTimestamp()); 
            		} else if ("cbeMsgId".equalsIgnoreCase(xgi.getXmlTarget())) {
            			mInfo.addGroup(xgi.getDisplayName(), cbeInfo.getMsgId());
            		}
            		            		
            	}
            	
            	// Every matched event is filed under the same output and format names, both taken
            	// from the groups info.
            	String formatName = xdi.getGroupsInfo().getFormatName();                
                outAnalyzer.addContent(xdi.getGroupsInfo().getOutputName(),formatName,mInfo); 
             } else {
            	 String msg = 
             		xdi.getLogRecordElementType() + " with start timestamp " +
             		cbeInfo.getTimestamp() + " did not pass the filter.";
             	    logger.logp(Level.FINE,
             			    sourceClass,
             			    methodName,
             			    msg);       	 
             }
        
        
        logger.exiting(sourceClass,methodName);        
        
    }  

    /**
       @param xdi: xml_delimiter_spec which holds info about matches
       @param cbeInfo: CBEInfo
    */
    private static boolean cbeMatch(XMLDelimiterInfo xdi, CBEInfo cbeInfo) {
    	
    	// match is read only straight after each assignment, and the value returned at the end
    	// comes from the size check rather than from it.
    	boolean match = true;
    	
       	 // The top-level entries form an implicit AND: the first failing atom or xmlOr returns
       	 // false at once, and later entries are not evaluated.
       	 Vector currMatches = xdi.getXmlMatches();
      
    	   
    		   for (Iterator iter = currMatches.iterator();iter.hasNext();) {
    		
    			   XMLMatchInfo xmi = (XMLMatchInfo)iter.next();
    		   
                       boolean negV = false;
    			   
    			   // Negation is on for "true" or "1" in any case; every other value means not
    			   // negated, as does the null of an xmlOr entry.
    			   if (xmi.isNegated()) {
    				   negV = true;
    			   }
    			   
    			   // For an atom, the first argument is the configured value and the second is the
    			   // field from the event. An atom whose target is not one of the four names is
    			   // skipped and counts as passed.
    			   if (xmi.getType().equalsIgnoreCase("xmlStringAtom")) {
    				   
    			   if (xmi.getXmlTarget().equalsIgnoreCase("cbeSituationCategory")) {
    				   match = XMLMatch.xmlStringMatch(xmi.getValue(),cbeInfo.getSitCat(),negV);
    				   if (!match) {
    					   return false;
    				   }		   
    			   } else if (xmi.getXmlTarget().equalsIgnoreCase("cbeSeverity")) {
    				   match = XMLMatch.xmlStringMatch(xmi.getValue(),cbeInfo.getSeverity(),negV);
    				   if (!match) {
    					   return false;
    				   }		   
    			   } else if (xmi.getXmlTarget().equalsIgnoreCase("cbeTimestamp")) {
    				   match = XMLMatch.xmlStringMatch(xmi.getValue(),cbeInfo.getTimestamp(),negV);
    				   if (!match) {
    					   return false;
    				   }		   
    			   } else if (xmi.getXmlTarget().equalsIgnoreCase("cbeMsgId")) {
    				   match = XMLMatch.xmlStringMatch(xmi.getValue(), cbeInfo.getMsgId(),negV);
    				   if (!match) {
    					   return false;
    				   }
    			   }
    		   
    			   }
    		   
    			   // Numeric atoms also pass the entry's operator name to xmlNumericMatch. The
    			   // type checks are separate ifs, but a type string can equal at most one of the
    			   // three names, so only one block runs per entry.
    			   if (xmi.getType().equalsIgnoreCase("xmlNumericAtom")) {
    				   
    				   if (xmi.getXmlTarget().equalsIgnoreCase("cbeSituationCategory")) {
        				   match = XMLMatch.xmlNumericMatch(xmi.getValue(),
        						                            cbeInfo.getSitCat(), 
        						                            xmi.getOperator(),
        				                                    negV);
        				   if (!match) {
        					   return false;
        				   }		   
        			   } else if (xmi.getXmlTarget().equalsIgnoreCase("cbeSeverity")) {
        				   match = XMLMatch.xmlNumericMatch(xmi.getValue(),
        						                            cbeInfo.getSeverity(),
        						                            xmi.getOperator(),
        				                                    negV);
        				   if (!match) {
        					   return false;
        				   }		   
        			   } else if (xmi.getXmlTarget().equalsIgnoreCase("cbeTimestamp")) {
        				   match = XMLMatch.xmlNumericMatch(xmi.getValue(),
        						                            cbeInfo.getTimestamp(),
        						                            xmi.getOperator(),
        				                                    negV);
        				   if (!match) {
        					   return false;
        				   }		   
        			   } else if (xmi.getXmlTarget().equalsIgnoreCase("cbeMsgId")) {
        				   match = XMLMatch.xmlNumericMatch(xmi.getValue(),
        						                            cbeInfo.getMsgId(),
        						                            xmi.getOperator(),
        				                                    negV);
        				   if (!match) {
        					   return false;
        				   }
        			   }        				   
    			   }   
    			   
    			   // if there is an xmlOr enclosed match within xmlAnd match1 >1 matches
    			   // of set then this should return true if any one of the matches is true
    			   if (xmi.getType().equalsIgnoreCase("xmlOr")) {
    				   // This iterates the xmlOr entry's own members, not the top-level list.
    				   Iterator iter3 = xmi.getXmlMatches().iterator();
    				   boolean orMatch = false;
    				   
    				   // The loop stops at the first member that matches. The negation used here
    				   // comes from each member, not from the enclosing xmlOr entry.
    				   while (iter3.hasNext() && (!orMatch)) {
    				   
    				   // A member that is neither atom type, or whose target is unknown, leaves
    				   // orMatch false and the loop moves on. A nested xmlOr member is therefore
    				   // never true.
    				   XMLMatchInfo xmi2 = (XMLMatchInfo)iter3.next();
    				   negV = xmi2.isNegated();
    				   
    				   if (xmi2.getType().equalsIgnoreCase("xmlStringAtom")) {
    					
    					   if (xmi2.getXmlTarget().equalsIgnoreCase("cbeSituationCategory")) {
    						   orMatch = XMLMatch.xmlStringMatch(xmi2.getValue(),cbeInfo.getSitCat(),negV);
    					   } else if (xmi2.getXmlTarget().equalsIgnoreCase("cbeSeverity")) {
    						   orMatch = XMLMatch.xmlStringMatch(xmi2.getValue(),cbeInfo.getSeverity(),negV);		   
    					   } else if (xmi2.getXmlTarget().equalsIgnoreCase("cbeTimestamp")) {
    						   orMatch = XMLMatch.xmlStringMatch(xmi2.getValue(),cbeInfo.getTimestamp(),negV);		   
    					   } else if (xmi2.getXmlTarget().equalsIgnoreCase("cbeMsgId")) {
    						   orMatch = XMLMatch.xmlStringMatch(xmi2.getValue(),cbeInfo.getMsgId(),negV);
    					   }   		   
    				   }
    				   
    				   if (xmi2.getType().equalsIgnoreCase("xmlNumericAtom")) {
    					   
    					   if (xmi2.getXmlTarget().equalsIgnoreCase("cbeSituationCategory")) {
       						   orMatch = XMLMatch.xmlNumericMatch(xmi2.getValue(),cbeInfo.getSitCat(),xmi2.getOperator(),negV);
       					   } else if (xmi2.getXmlTarget().equalsIgnoreCase("cbeSeverity")) {
       						   orMatch = XMLMatch.xmlNumericMatch(xmi2.getValue(),cbeInfo.getSeverity(),xmi2.getOperator(),negV);		   
       					   } else if (xmi2.getXmlTarget().equalsIgnoreCase("cbeTimestamp")) {
       						   orMatch = XMLMatch.xmlNumericMatch(xmi2.getValue(),cbeInfo.getTimestamp(),xmi2.getOperator(),negV);		   
       					   } else if (xmi2.getXmlTarget().equalsIgnoreCase("cbeMsgId")) { 
       						   orMatch = XMLMatch.xmlNumericMatch(xmi2.getValue(),cbeInfo.getMsgId(),xmi2.getOperator(),negV);
       					   }   					   
    				   }				   
    				   }
    				   
    				   // An xmlOr with no members, or with none that match, fails the whole
    				   // filter. For example, with entries [atom A, xmlOr(B, C)] where A passes, B
    				   // fails and C passes, the loop stops after C with orMatch true, the outer
    				   // loop ends, and size 2 gives true. If A failed instead, false is returned
    				   // before the xmlOr is reached.
    				   if (!orMatch) {
    					   return false;
    				   }	   
    			   }
                    
    		    }
    		   
    		   // An empty match list yields false, so a delimiter with no match entries lets no
    		   // event through. A non-empty list that reaches this point has passed every entry.
    		   if (currMatches.size() > 0) {
    			   return true;   
    		   } else {
    			   return false;
    		   }
    		   
    }
   
}
