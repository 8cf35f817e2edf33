/*
 * Resolves a value containing ${name} references against variables read from variables.xml files,
 * then sets the Ant property named by name to the result. execute seeds the map with SERVER and
 * then calls retreveVariables, which loads the cell, node and server scopes in that order, so a
 * later scope overwrites an earlier key of the same name. loopOnValue then calls populateValue
 * repeatedly, and each call replaces one reference. Errors are logged and swallowed, leaving the
 * property unset.
 */
package com.ibm.autopd.anttasks.sharedelements;

import com.ibm.autopd.internal.shared.nls.Messages;
import com.ibm.autopd.shared.core.SharedLogger;
import com.ibm.autopd.utils.XMLUtils;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PropertyExpandTask_v2 extends Task {
    private static final String Copyright = "(C) COPYRIGHT Example Corp., 2004, 2005. All Rights Reserved * Licensed Materials - Property of Example Corp. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
    private static String sourceClass = PropertyExpandTask_v2.class.getName();

	private static Logger logger = SharedLogger.logger;

	String name;
	String value;
	
	
	String servername;
	String nodename;
	String cellname;
	String wasroot;
	
	Project currentProject;
	
	HashMap variables = new HashMap();
	
	/**
	 * Default cap on expansion passes. A positive integer in the property.reference.number
	 * property replaces it for a single call.
	 */
	int MAX_NUM = 10;
	
	static String ENTRIES = "entries";
	static String SYMBOLIC_NAME = "symbolicName";
	static String VALUE = "value";

	/** 
	* The method which performs the actions represented by this Task.
	*/
	public void execute() throws BuildException{
		String method="execute";
		logger.entering(sourceClass, method);
		super.execute();
		logger.logp(Level.FINE, sourceClass, method, "Adding SERVER property to variables - " + variables);
		// SERVER is put before the XML files are read, so a variable named SERVER in any scope
		// replaces this value.
		variables.put("SERVER",servername);
		try {
			retreveVariables();
			String value = loopOnValue(this.value);
			File file = new File (value);
			// If the expanded text names an existing file, the canonical path is stored instead,
			// e.g. "/opt/x/../y" becomes "/opt/y".
			if(file.exists() ){
				getProject().setProperty(name, file.getCanonicalPath());
			} else{
				getProject().setProperty(name, value);
			}
		} catch (Exception e) {
			logger.logp(Level.SEVERE, sourceClass,
					method, Messages
							.getString("GENERIC_TASK_EX", getTaskName()), e);

		}
		logger.exiting(method, method);	
	}
	
	/**
	 * Returns true for an empty string, but loopOnValue excludes empty input before calling it. A
	 * digit string too large for an int passes this check, and Integer.parseInt then throws, which
	 * execute logs.
	 */
	boolean isANumber(String str){
		char[] chars  = str.toCharArray(); 
		
		for(int i=0;i<chars.length;i++){
			if(!Character.isDigit(chars[i])){
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Expands until no "${" remains, until a pass changes nothing, or until the cap is reached,
	 * and returns the possibly partial text. For example, with A="${B}" and B="/opt", "${A}/bin"
	 * becomes "${B}/bin" on pass 1 and "/opt/bin" on pass 2.
	 */
	String loopOnValue(String value){
		String prevVal = value;
		String oldVal = value;
		String propertyMaxCnt = this.getProject().getProperty("property.reference.number");
		int MAX_CNT =  MAX_NUM;
		if(propertyMaxCnt != null && !"".equalsIgnoreCase(propertyMaxCnt) &&
				!"null".equalsIgnoreCase(propertyMaxCnt)) {
			propertyMaxCnt = propertyMaxCnt.trim();
			
			if(isANumber(propertyMaxCnt)){
				int intMax = Integer.parseInt(propertyMaxCnt);
				if(intMax > 0) {
					MAX_CNT = intMax;
				}
			}
		}
		
		int counter = 0;
		while(oldVal.indexOf("${")!= -1) {
			 if (counter >= MAX_CNT) {
			 	return oldVal;
			 }
			oldVal = populateValue(oldVal);
			// A pass can leave the text unchanged when a variable expands to its own reference,
			// e.g. X="${X}". Stopping here keeps that from using up the whole cap.
			if(oldVal.equals(prevVal)) {
				return oldVal;
			}
			prevVal = oldVal;
			counter =counter+1; 
		}
		
		return oldVal;
	}
	
	/**
	 * Replaces only the first reference and copies the rest of the text as is. For example, with
	 * X="1", "a${X}b${Y}" becomes "a1b${Y}". Repeated passes from loopOnValue handle the remaining
	 * references.
	 */
	String populateValue(String s) {
		 String method="populateValue";
		 logger.entering(sourceClass, method);	
		StringBuffer sb=new StringBuffer();
		int i=0;
		
		logger.logp(Level.FINE, sourceClass, method,"value in populateValue - "+s);
		int parIndex;
		if ((parIndex = s.indexOf("${", i)) >= 0) {
			sb.append(s.substring(i, parIndex));
			if (parIndex==s.length()-1) {
				// single '$' at end-of-string should be copied
				sb.append("$");
			} else {
				char c=s.charAt(parIndex+1);
				switch (c) {
					case '{':
						//variable evaluation
						int parCloseIndex=s.indexOf('}',parIndex);

						if (parCloseIndex<0) {
							logger.logp(Level.SEVERE, sourceClass, method, Messages.getString("PROP_EXPAND1_EX", s));
							throw new BuildException("Syntax error in property: "+s);
						}
						// The key is the text between "${" and the first "}" after it.
						String propertyKey=s.substring(parIndex+2,parCloseIndex);
						String propertyValue=(String)variables.get(propertyKey);
						
						logger.logp(Level.FINE, sourceClass, method,"propertyKey - "+ propertyKey + " - propertyValue - " + propertyValue);
						
						// A value that is the literal text "null", in any case, is treated the
						// same as an undefined variable.
						if (propertyValue==null || "null".equalsIgnoreCase(propertyValue)) {
							logger.logp(Level.SEVERE, sourceClass, method, Messages.getString("PROP_EXPAND2_EX", propertyKey));
							throw new BuildException("Property: "+propertyKey+" is not defined.");
						}
						sb.append(propertyValue);
						i=parCloseIndex+1;
						break;
						
					default:
						//not a variable reference; copy the '$'
						sb.append("$");
				}
			}
		}
		
		if (i<s.length()) {
			sb.append(s.substring(i));
		}
		logger.exiting(method, method);
		return sb.toString();
		
	}
	
	void retreveVariables(){
		// cell, node and server scoped variables, in that order
		String cellVariablePath = wasroot + "/config/cells/" + cellname + "/"+ "variables.xml";
		
		// A missing variables.xml is skipped silently, so any scope, or all three, may contribute
		// nothing.
		if(new File(cellVariablePath).exists()){
			retrieveVariables(cellVariablePath);			
		}
		cellVariablePath = wasroot + "/config/cells/" + cellname +"/nodes/"+ nodename+ "/"+ "variables.xml";
		
		if(new File(cellVariablePath).exists()){
			retrieveVariables(cellVariablePath);			
		}
		
		cellVariablePath = wasroot + "/config/cells/" + cellname +"/nodes/"+ nodename+ "/servers/"+servername+"/"+"variables.xml";
		
		if(new File(cellVariablePath).exists()){
			retrieveVariables(cellVariablePath);			
		}
		
	}
	
	void retrieveVariables(String cellVariablePath){
		Document doc = XMLUtils.getDocumentFromFile(cellVariablePath);
		if(doc == null) {
			return;
		}
		// Load the variables of this scope
		Element el = doc.getDocumentElement();
		// getElementsByTagName matches "entries" elements at any depth under the root, not only
		// its direct children.
		NodeList list = el.getElementsByTagName(ENTRIES);
		if(list == null || list.getLength()<=0){
			return;
		}
		
		for(int i=0;i<list.getLength();i++){
			Element j2cVar = (Element)list.item(i);
			String name = j2cVar.getAttribute(SYMBOLIC_NAME);
			String val = j2cVar.getAttribute(VALUE); 
			// A missing attribute reads as an empty string in DOM. When the same symbolicName
			// repeats, the last entry wins.
			variables.put(name,val);
		}
		
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getCellname() {
		return cellname;
	}

	public String getNodename() {
		return nodename;
	}

	public String getServername() {
		return servername;
	}

	public String getWasroot() {
		return wasroot;
	}

	public void setCellname(String cellname) {
		this.cellname = cellname;
	}

	public void setNodename(String nodename) {
		this.nodename = nodename;
	}

	public void setServername(String servername) {
		this.servername = servername;
	}

	public void setWasroot(String wasroot) {
		this.wasroot = wasroot;
	}		

	
	
}
