package com.ibm.autopd.xmldoc;

import org.w3c.dom.Element;

/** Defines a group to be used in extracting data for the output.
 *  
 * The group names the xmlTarget whose value is retained from each log record and the display name
 * it is stored under.
 * 
 */
public class XMLGroupInfo {
    String xmlTarget; 
    String displayName;
    
      
    /**
     * A missing xmlTarget or displayName attribute gives an empty string. An empty xmlTarget
     * matches none of the targets EventHistorySupport recognises, so such a group is skipped.
     */
    public XMLGroupInfo(Element element) {
        this.xmlTarget = element.getAttribute("xmlTarget");
        this.displayName = element.getAttribute("displayName");
    }
    
    /**
     * Get the name of the attribute (or the element which is an attribute of another element) to be used to 
     * extract data.
     * 
     * @return The name of the XML element to be used to extract data.
     */
    public String getXmlTarget(){
        return xmlTarget;
    }
    
    /**
     * Get the name of the distribution that the data found is to be appended to.
     * 
     * @return The distribution name.
     */
    public String getDisplayName(){
        return displayName;
    }
    
    /**
     * Set the name of the attribute (or the element which is an attribute of another element) to be used to 
     * extract data.
     * 
     * @param xmlTarget The name of the XML element to be used to extract data.
     */
    public void setXmlTarget(String xmlTarget){
        this.xmlTarget = xmlTarget;
    }
    
    /**
     * Set the name of the distribution that the data found is to be appended to.
     * 
     * @param displayName The distribution name.
     */
    public void setDisplayName(String displayName){
        this.displayName = displayName;
    }
    
    /**
     * Two newline-terminated lines; XMLGroupsInfo.toString concatenates these directly.
     */
    public String toString(){
        String str = "";
        str += "xmlTarget: " + xmlTarget + "\n";
        str += "displayName: " + displayName + "\n";
       return str;    
    }


}
