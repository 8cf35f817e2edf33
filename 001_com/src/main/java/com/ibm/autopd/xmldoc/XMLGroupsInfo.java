package com.ibm.autopd.xmldoc;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Provides all the information needed to define all the groups for a delimiter.
 *
 */
public class XMLGroupsInfo {
	Vector groups; 
	String formatName;
	String outputName;
	
	/**
	 * Starts with an empty group list; formatName and outputName stay null until set.
	 */
	public XMLGroupsInfo(){
		this.groups = new Vector();
	}
		
    /**
     * Get the name of the format.
     * 
     * @return The name of the format.
     */
	public String getFormatName(){
		return this.formatName;
	}
	
    /**
     * Get the groups which specify which information is retained from each log record that matches the filter.
     * 
     * @return All of the groups.
     */	
	public Vector getGroups(){
		// Returns the live Vector, not a copy, so changes made by the caller alter this
		// delimiter's groups.
		return this.groups;
	}
	
    /**
     * Add a group of information for a delimiter.
     * 
     * @param groupInfo The group to add.
     */	
	public void addGroupInfo(XMLGroupInfo groupInfo){
		this.groups.addElement(groupInfo);
	}

    /**
     * Set the name of the format.
     * 
     * @param formatName The name of the format which specifies how log records delimited by the delimiter are to be output.
     */
	public void setFormatName(String formatName){
		this.formatName = formatName;
	}

    /**
     * Set the groups which specify which information is retained from each log record that matches the filter.
     * 
     * @param groups All of the groups.
     */
	public void setGroups(Vector groups){
		// Replaces the list by reference, so later addGroupInfo calls append to the caller's
		// Vector.
		this.groups = groups;
	}
	
	/**
	 * outputName is not included in this text.
	 */
	public String toString(){
		String str = "";
		str += "formatref: " + this.formatName + "\n";
		for (Enumeration es = this.groups.elements(); es.hasMoreElements();){
			XMLGroupInfo elem = (XMLGroupInfo) es.nextElement();
			str += "";
			str += elem.toString(); 
		} 
		return str;    
	}

	public String getOutputName() {
		return outputName;
	}

	public void setOutputName(String outputName) {
		this.outputName = outputName;
	}
	
}
