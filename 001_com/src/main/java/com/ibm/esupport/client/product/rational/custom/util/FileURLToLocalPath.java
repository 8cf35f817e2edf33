/*
 * Ant task that turns a file URL into a local absolute path and puts it in a project property,
 * reporting problems through a separate error property instead of failing the build. init clears
 * the error property and execute does the work; an empty output property name, or a URL with a
 * protocol other than "file", leaves both properties untouched.
 */
package com.ibm.esupport.client.product.rational.custom.util;

import com.ibm.esupport.client.product.rational.custom.shared.internal.util.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/*
 * Converts a file URL into a local path and stores it in the output property
 */
public class FileURLToLocalPath extends Task{
	private String fileurl = null;
	private String outputproperty = null;
	private String outputpropertyValue = null;
	private String errorproperty = "rational.custom.task.default.error";

	public FileURLToLocalPath() {
	        super();
	    }

	public void setFileURL(String fileurl){
		this.fileurl = fileurl;
	}

	public void setOutputproperty(String outputproperty){
		this.outputproperty = outputproperty;
	}

	/**
	 * A null or empty name keeps the default error property.
	 */
	public void setErrorproperty(String errorproperty) {
		if (errorproperty != null && errorproperty.length() > 0) {
			this.errorproperty = errorproperty;
		}
	}

	public void init() throws BuildException{
		super.init();
		// set up default "no error" value
		Util.setProperty(getProject(), errorproperty, "");
	}

	public void execute(){
		if(outputproperty != null && outputproperty.length() > 0){
       		try{
       			URL url = new URL(this.fileurl);
       			if(url.getProtocol().equals("file")){
				File file = new File(url.getFile());
				// getFile keeps percent escapes, so the path is decoded next; "+" is first turned
				// into %2B so it stays a plus rather than a space, and a "%" not followed by two
				// hex digits becomes %25 so URLDecoder does not reject it. Example:
				// file:/tmp/a%20b+c/100% gives /tmp/a b+c/100%.
				outputpropertyValue = file.getAbsolutePath();
				// replace the %xx with the corresponding value respectively
				outputpropertyValue = URLDecoder.decode(outputpropertyValue.replace("+", "%2B").replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");	
				Util.setProperty(getProject(), outputproperty, outputpropertyValue);
			}
       		}catch (MalformedURLException e){
   				Util.setProperty(getProject(), errorproperty, 
       					this.getClass().getName()+" : "+e.getClass().getName() + " : " + e.getMessage()); 
			} catch (UnsupportedEncodingException exception){
				Util.setProperty(getProject(), errorproperty,
						 this.getClass().getName()+" : "+exception.getClass().getName() + " : " + exception.getMessage());
			}
		}
	}
}
