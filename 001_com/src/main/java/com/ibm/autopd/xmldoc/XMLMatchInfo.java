package com.ibm.autopd.xmldoc;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * Defines a filter or filters to be used in the processing of XML log files.
 */
public class XMLMatchInfo {
    
	String type; 
	String xmlTarget; 
	String operator;
	String value; 
	String negated;
	Vector xmlMatches;

	public XMLMatchInfo(){
		this.xmlMatches = new Vector();
	}
	
	/**
	 * type is set only for the three recognised element names, compared case-insensitively; any
	 * other element leaves type null.
	 */
	public XMLMatchInfo(Element element){
	    this();
		String nodeName = element.getNodeName();
		if ("xmlStringAtom".equalsIgnoreCase(nodeName)){
		    this.type = "xmlStringAtom";
		    // value is the text of the first child node, untrimmed, so surrounding whitespace
		    // stays part of the pattern or number. A numeric value such as " 5" then fails to
		    // decode and matches nothing.
		    this.value = (element.getFirstChild().getNodeValue());
		    this.xmlTarget = (element.getAttribute("xmlTarget"));
		    // negated is an empty string when the attribute is absent, which EventHistorySupport
		    // treats as not negated.
		    this.negated = (element.getAttribute("negated"));
		}
		
		if ("xmlNumericAtom".equalsIgnoreCase(nodeName)){
		    this.type = "xmlNumericAtom";
		    this.value = (element.getFirstChild().getNodeValue());
		    this.xmlTarget = (element.getAttribute("xmlTarget"));
		    this.operator = (element.getAttribute("comparisonOperator"));
		    this.negated = (element.getAttribute("negated"));
		}
		
		// An xmlOr keeps no target, value, operator or negated flag. Its direct Element children
		// are parsed recursively into xmlMatches, so nested xmlOr elements are accepted here.
		if ("xmlOr".equalsIgnoreCase(nodeName)){
		    this.type = "xmlOr";
		    NodeList childNodes = element.getChildNodes();
	        if (childNodes != null){
	            if (childNodes.getLength() > 0){
		        	for (int i = 0; i < childNodes.getLength(); i++){
		        		Node node = childNodes.item(i);
		        		if (node instanceof Element){
			                Element childElement = (Element) childNodes.item(i);
		    	            XMLMatchInfo childMatch = new XMLMatchInfo(childElement);
		    	            this.xmlMatches.addElement(childMatch);    	            	    	            
		        		}
		            }
	            }
	        }  
		}
	}
	
	/**
	 * Get the type of the filter:

	 * xmlStringAtom
	 * xmlNumericAtom
	 * xmlOr
     * 
     * @return The type of filter.
     */
	public String getType(){
		return this.type;
	}
	
	/**
	 * Get the XML Target (either the name of the XML attribute or the XML element which is an attribute of another element).
     * 
     * @return The XML target name.
     */
	public String getXmlTarget(){
		return this.xmlTarget;
	}

	/**
	 * Get the operator (the comparison operator for numeric data):

	 * equalTo
	 * lessThan
	 * lessThanOrEqualTo
	 * greaterThan
	 * greaterThanOrEqualTo
     * 
     * @return The type of operator requested.
     */
	public String getOperator(){
		return this.operator;
	}
	
	/**
	 * Get the value associated with this filter.
     * 
     * @return The value to be used to in the filtering.
     */
	public String getValue(){
		return this.value;
	}
	
	/**
	 * Set the type of the filter:
	 * 
	 * xmlStringAtom
	 * xmlNumericAtom
	 * xmlOr
	 * 
	 * @param type The type of filter.
	 */
	public void setType(String type){
		this.type = type;
	}
	
	/**
	 * Set the XML Target (either the name of the XML attribute or the XML element which is an attribute of another element).
     * 
	 * @param xmlTarget The XML target name.
	 */
	public void setXmlTarget(String xmlTarget){
		this.xmlTarget = xmlTarget;
	}

	/**
	 * Set the operator (the comparison operator for numeric data):
	 * 
	 * equalTo
	 * lessThan
	 * lessThanOrEqualTo
	 * greaterThan
	 * greaterThanOrEqualTo
	 * 
	 * @param operator The type of operator requested.
	 */
	public void setOperator(String operator){
		this.operator = operator;
	}
	
	/**
	 * Set the value associated with this filter.
     * 
	 * @param value The value to be used to in the filtering.
	 */
	public void setValue(String value){
		this.value = value;
	}

	/**
	 * Get the filters contained within the filter if the filter type is xmlOr.
     * 
     * @return All of the associated filters.
     */
	public Vector getXmlMatches() {
		return xmlMatches;
	}

    /**
     * Set the filters contained within the filter if the filter type is xmlOr.
     * 
     * @param xmlMatches All of the associated filters.
     */
	public void setXmlMatches(Vector xmlMatches) {
		this.xmlMatches = xmlMatches;
	}
	
	/**
	 * The negated flag is not included in this text.
	 */
	public String toString(){
		String str = "";
		str += "type: " + this.type + "\n";
		if ("xmlStringAtom".equalsIgnoreCase(this.type)){
			str += "value: " + this.value + "\n";
			str += "xmlTarget: " + this.getXmlTarget() + "\n"; 
		}
		if ("xmlNumericAtom".equalsIgnoreCase(this.type)){
			str += "value: " + this.value + "\n";
			str += "xmlTarget: " + this.xmlTarget + "\n"; 
			str += "operator: " + this.operator + "\n"; 
		}
		if ("xmlOr".equalsIgnoreCase(this.type)){
			for (int i = 0; i < this.xmlMatches.size(); i++){
				XMLMatchInfo xmlMatchInfo = (XMLMatchInfo) this.xmlMatches.elementAt(i);
				str += " \n";
				str += xmlMatchInfo.toString(); 
			} 
		}
		return str;    
	}

	public String getNegated() {
		return negated;
	}

	/** True when the negated attribute is "true" or "1", in any case. */
	public boolean isNegated() {
		return "true".equalsIgnoreCase(negated) || "1".equalsIgnoreCase(negated);
	}

	public void setNegated(String negated) {
		this.negated = negated;
	}

}
