/*
 * Ant task that downloads the body of a URL with an HTTP GET and writes it to a local file.
 * execute checks that url and output are non-empty, then getHttpContent opens the connection. For
 * HTTPS it installs a socket factory from a new SSL context and the platform's default hostname
 * verifier before sending the request. Errors go to the error property with the class and
 * exception names, and they also stop the build only when failonerror is true.
 */
package com.ibm.esupport.client.product.rational.custom.util;

import com.ibm.esupport.client.product.rational.custom.shared.internal.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class HTTPGet extends Task{

	private String url = null;
	private String output = null;
	private String errorproperty = "rational.custom.task.default.error";
	private boolean failonerror = false;

	public HTTPGet() {
	        super();
	    }

	public void setUrl(String value){
		this.url = value;
	}
	
	public void setOutput(String value){
		this.output = value;
	}

	public void setErrorproperty(String errorproperty) {
		if (errorproperty != null && errorproperty.length() > 0) {
			this.errorproperty = errorproperty;
		}
	}

	public void setFailonerror(boolean value) {
		failonerror = value;
	}

	public void init() throws BuildException{
		super.init();
		// set up default "no error" value
		Util.setProperty(getProject(), errorproperty, "");
	}

	/**
	 * When failonerror is false getHttpContent records its own errors and returns normally, so
	 * this catch then sees only exceptions from closing the streams; with failonerror true the
	 * same message is written again before the BuildException.
	 */
	public void execute() throws BuildException {
		if (isValidInput()){
			try {
				getHttpContent(this.url, this.output);
			} catch(Exception e) {
				Util.setProperty(getProject(), errorproperty, 
					this.getClass().getName()+" : "+e.getClass().getName() + " : " + e.getMessage());
				if (failonerror)
					throw new BuildException(e);
			}
		}else{
			// Invalid input is recorded, not thrown, whatever failonerror is.
			Util.setProperty(getProject(), errorproperty, "execute: url = " + url + " output: " + output);
		}
	}

    private SSLContext getSSLContext() throws Exception {
		try {
	         // Null key and trust managers make init use the default ones; a null return, possible
	         // only with failonerror false, leaves the connection's default socket factory in
	         // place.
	         SSLContext sc = SSLContext.getInstance("SSL");
	         sc.init(null, null, new SecureRandom());
	         return sc;
		} catch(Exception e) {
			Util.setProperty(getProject(), errorproperty, 
				this.getClass().getName()+" : "+e.getClass().getName() + " : " + e.getMessage());
			if (failonerror)
				throw e;
			return null;
		}
	}

	private HostnameVerifier localVerifier = null;
	private HostnameVerifier getHostnameVerifier() {
		// Fetched once per task instance and reused for every later HTTPS request.
		if (localVerifier == null) {
			 localVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		}
		return localVerifier;
	}
	
	public void getHttpContent(String urlToRead, String outfile) throws Exception {
		URL url = null;
		URLConnection conn = null;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try{
	        url = new URL(urlToRead);
	        conn = url.openConnection();
	        if(conn instanceof HttpURLConnection){
				HttpURLConnection httpconn = (HttpURLConnection)conn;
				if (httpconn instanceof HttpsURLConnection) {
					SSLContext sc = getSSLContext();
					if (sc != null)
						((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
					HostnameVerifier verifier = getHostnameVerifier();
	                ((HttpsURLConnection) conn).setHostnameVerifier(verifier);
				}
				httpconn.setRequestMethod("GET");
				// The output file is created only after getInputStream succeeds, so a request that
				// fails before the body is available does not create or truncate the target; an
				// existing file is then overwritten, not appended to.
				inputStream = httpconn.getInputStream();
				byte buff[] = new byte[2048];
				File targetOut = new File(outfile);
				outputStream = new FileOutputStream(targetOut);
				int numread;
				// Copies in 2048-byte chunks until read returns -1 at end of stream, writing only
				// the numread bytes actually filled.
				while ((numread = inputStream.read(buff)) != -1)
				{
					outputStream.write(buff, 0, numread);
				}
		    } else{
		    	// A URL whose connection is not HTTP writes only this message and no output file,
		    	// without an exception.
		    	Util.setProperty(getProject(), errorproperty, "getHttpContent: url = " + urlToRead);
		    }
		}catch (Exception e){
			Util.setProperty(getProject(), errorproperty, 
					this.getClass().getName()+" : "+e.getClass().getName() + " : " + e.getMessage());
			if (failonerror)
				throw e;
		} finally {
			if (outputStream != null) {outputStream.close();}
			if (inputStream != null) {inputStream.close();}
			if (conn != null) {conn = null;}
		}
	}
	
	/**
	 * isValidFilePath returns true on every branch, so only a null or empty url or output rejects
	 * the input; whitespace counts as non-empty.
	 */
	public boolean isValidInput(){

		if(isEmptyString(this.url)){
			return false;
		}
		if(isEmptyString(this.output)){
			return false;
		}
		if(!isValidFilePath(this.output)){
			return false;
		}

		return true;
	}
	
	private boolean isEmptyString(String str){
		if(str == null || str.length() == 0){
			return true;
		}
		return false;
	}

	private boolean isValidFilePath(String path){
		File file = new File(path);
		if(file != null){
			// check to see if you have write access to its parent
			String parent = file.getParent();
			if(parent == null){
				return true;
			}
			File parentDir = new File(parent);
			if(parentDir !=  null){
				if(parentDir.canWrite()){
					return true;
				}
			}
		}
		return true;
	}	

}
