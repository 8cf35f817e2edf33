package com.ibm.autopd.xmldoc;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Contains information used to define an XML delimiter
 *  
 */
public class XMLDelimiterInfo {

    String id; 
    String documentXsd;
    String matchAll;
    String logRecordElementType;
    String levelSpecification; 
    Vector xmlMatches; 
    XMLGroupsInfo groupsInfo;

    /** 
     * Creates an empty XML delimiter with no matches and no groups.
     */
    public XMLDelimiterInfo(){
        xmlMatches = new Vector();
        groupsInfo = new XMLGroupsInfo();
    }
    
    /** 
     * Constructor used to define an XML delimiter.  Sub-elements of the delimiter definition are used to 
     * obtain the information needed to create an XML delimiter.
     */
    public XMLDelimiterInfo(Element element){
        // Initialises the collections first, so getXmlMatches and getGroupsInfo are never null
        // even when the definition has no xmlMatch or xmlGroups element.
        this();
        // getAttribute yields an empty string, not null, for a missing attribute.
        this.id = element.getAttribute("id");
        this.documentXsd = element.getAttribute("documentXsd");
        
        // Extract information from xmlLogRecord element.
        Element xmlLogRecord = null;
        // getElementsByTagName searches all descendants, not just children. Only the first
        // xmlLogRecord in document order is used, and without one the element type and level stay
        // null.
        NodeList logRecordNodes = element.getElementsByTagName("xmlLogRecord");
        if (logRecordNodes != null){
            if (logRecordNodes.getLength() > 0){
                xmlLogRecord = (Element) logRecordNodes.item(0); 
                this.logRecordElementType = xmlLogRecord.getAttribute("elementType");
                this.levelSpecification = xmlLogRecord.getAttribute("level");
            }
        }
        
        // Extract information from xmlMatch element.
        Element xmlMatch = null;
        NodeList xmlMatchNodes = element.getElementsByTagName("xmlMatch");
        if (xmlMatchNodes != null){
            if (xmlMatchNodes.getLength() > 0){
    	        xmlMatch = (Element) xmlMatchNodes.item(0); 
    	        // Left null when no xmlMatch element exists. An xmlMatch without the attribute
    	        // gives an empty string, which EventHistorySupport treats as false.
    	        this.matchAll = xmlMatch.getAttribute("matchAll");
    	        
    	    	// Recursively navigate the xmlMatches element and extract the xml matches
    	        addXMLMatches(xmlMatch);
            }
	    }

        // Extract information from xmlGroups element.
        Element xmlGroups = null;
        // Only the first xmlGroups element is read.
        NodeList xmlGroupsNodes = element.getElementsByTagName("xmlGroups");
        if (xmlGroupsNodes != null){
            if (xmlGroupsNodes.getLength() > 0){
                xmlGroups = (Element) xmlGroupsNodes.item(0);
                addXMLGroups(xmlGroups);
            }
        }
    }
    
   
    /** 
     * Navigates an element passed in and adds sub-elements to the vector which contains the matches.
     */
    public void addXMLMatches(Element element){
        // create a list of child nodes    	
    	NodeList childNodes = element.getChildNodes();
        if (childNodes != null){
            if (childNodes.getLength() > 0){
	        	// Only direct Element children become top-level matches; text, whitespace and
	        	// comment nodes are skipped. Entries are appended, so a second call adds to the
	        	// existing matches instead of replacing them.
	        	for (int i = 0; i < childNodes.getLength(); i++){
	        		Node node = childNodes.item(i);
	        		if (node instanceof Element){
		                Element childElement = (Element) childNodes.item(i);
	    	            XMLMatchInfo childMatch = new XMLMatchInfo(childElement);
	    	            xmlMatches.addElement(childMatch);    	            	    	            
	        		}
	            }
            }
        }            
    }
    
    /** 
     * Navigates an element passed in and adds sub-elements to the vector which contains the groups.
     */
    public void addXMLGroups(Element element){
        
        // Both lookups search every descendant of the xmlGroups element. An xmlGroup nested at any
        // depth is therefore collected, in document order, and that order is the order in which
        // groups are output.
        NodeList outputNodes = element.getElementsByTagName("formatref");
        NodeList groupNodes = element.getElementsByTagName("xmlGroup");
        if (groupNodes != null){
            if (groupNodes.getLength() > 0){
                for (int j = 0; j < groupNodes.getLength(); j++){
                    Element group = (Element) groupNodes.item(j);         
                    XMLGroupInfo newGroup = new XMLGroupInfo(group);
                    this.groupsInfo.addGroupInfo(newGroup);
                }        
            }
        }
        
        if (outputNodes != null){
            if (outputNodes.getLength() > 0){
                // Only the first formatref supplies the format and output names; without one they
                // stay null.
                Element outputElement = (Element) outputNodes.item(0); 
                groupsInfo.setFormatName(outputElement.getAttribute("formatName"));
                groupsInfo.setOutputName(outputElement.getAttribute("outputName"));
            }
        }
    }
    
    /**
     * Get the unique id for the XML delimiters to use in order to uniquely identify each one.
     * 
     * @return The unique id.
     */
    public String getId(){
        return this.id;
    }
    
    /**
     * Get the documentXsd value for the XML delimiter which specifies the schema to use.
     * 
     * @return The documentXsd value for the XML delimiter.
     */
    public String getDocumentXsd(){
        return this.documentXsd;
    }
    
    /**
     * Set the unique id for the XML delimiter.
     * 
     * @param id The unique id for the XML delimiter.
     */
    public void setId(String id){
        this.id = id;
    }
    
    /**
     * Get the element type that delimits each log record.
     * 
     * @return The element type that logs records begin and end with.
     */
    public String getLogRecordElementType(){
        return this.logRecordElementType;
    }
    
    /**
     * Get the level specification of the xmlLogRecord element.
     * 
     * @return The level specification.
     */
    public String getLevelSpecification(){
        return this.levelSpecification;
    }
    
    /**
     * Get the individual matches under the delimiter.
     * 
     * @return All of the matches under the delimiter.
     */
    public Vector getXmlMatches(){
        return this.xmlMatches;
    }
    
    /**
     * Get the groups which specify which information is retained from each log record that matches the filter.
     * 
     * @return All of the groups.
     */
    public XMLGroupsInfo getGroupsInfo(){
        return this.groupsInfo;
    }
    
    /**
     * Get the matchAll attribute of the xmlMatch element.
     * 
     * @return The matchAll value, such as "true" or "1".
     */
    public String getMatchAll(){
        return this.matchAll;
    }

}
