/*
 * Wraps an Apache Commons Net FTPClient to connect, log in, change or create remote directories,
 * list, delete, upload and download files. Each server reply has its line breaks removed by
 * removeEndOfLine and is shown to the user through AutoPDStandardLogger at level 2, mostly through
 * localized Messages templates. openServer has to run first, because it creates the FTPClient that
 * every other instance method dereferences. setProject chooses which project's logger receives the
 * messages. put streams a local file in 1 KB chunks, reports progress at timed intervals and
 * finishes with completePendingCommand, while get copies a remote file to a local path.
 */
package com.ibm.autopd.utils.sharedelements;

import com.ibm.autopd.common.AutoPDStandardLogger;
import com.ibm.autopd.internal.shared.nls.Messages;
import com.ibm.autopd.shared.core.SharedLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.tools.ant.Project;

public class ApacheFTPClient {
	private static String sourceClass = null;
	private static Logger logger = null;
	static Class classRef;
	static {
		Class classST = null;
		// classRef is only assigned in this block, so the first branch resolves the class by name
		// and caches it; sourceClass then holds the fully qualified name passed to entering and
		// logp.
		if (classRef == null) {
			try {
				classST = Class
						.forName("com.ibm.autopd.utils.sharedelements.ApacheFTPClient");
			} catch (ClassNotFoundException x) {
				throw new NoClassDefFoundError(x.getMessage());
			}
			classRef = classST;
		} else {
			classST = classRef;
		}
		sourceClass = classST.getName();
		logger = SharedLogger.logger;
		
	}	
	private String server; 
	/**
	 * Null until openServer runs; calling any other operation before that dereferences null.
	 */
	private FTPClient ftp;
	/**
	 * Passed to AutoPDStandardLogger.getLogger on every user message; it is only set through
	 * setProject.
	 */
	private Project project;
	
	public ApacheFTPClient() {		
	}
	
	public void openServer(String se) throws Exception {
		logger.entering(sourceClass, "openServer");
		
		server = se;
		
		ftp = new FTPClient();
		// Right after connect, the reply string holds the server's greeting, which is shown to the
		// user.
		ftp.connect(server);
		
		String st = ftp.getReplyString();			
		String temp = Messages.getString("ApacheFTPClient.1");
		AutoPDStandardLogger.getLogger(project).showUser(MessageFormat.format(temp, new Object [] {removeEndOfLine(st)}), 2);
	}
	
	
	public void login(String user, String passwd) throws Exception {
	    // The boolean result of login is not kept, so success or failure shows up only in the
	    // reply text displayed below.
	    ftp.login(user, passwd);		
		String st = ftp.getReplyString();
		String temp = Messages.getString("ApacheFTPClient.2");
		AutoPDStandardLogger.getLogger(project).showUser(MessageFormat.format(temp, new Object [] {removeEndOfLine(st)}), 2);
    }
	

	
	
	public void site(String se) throws IOException {		
		ftp.site(se);
		String st = ftp.getReplyString();
		String temp = Messages.getString("ApacheFTPClient.3");
		AutoPDStandardLogger.getLogger(project).showUser(MessageFormat.format(temp, new Object [] {removeEndOfLine(st)}), 2);
	}
	
	
	
	public void rcd(String se) throws Exception {				
	    boolean changedir = ftp.changeWorkingDirectory(se);
		String st = ftp.getReplyString();
		// When the change fails, the code tries to create the directory and change into it again.
		// If that also fails, it shows the current working directory so the user can see where
		// later transfers will go.
		if(!changedir){
			String temp = Messages.getString("ApacheFTPClient.4");
			AutoPDStandardLogger.getLogger(project).showUser(MessageFormat.format(temp, new Object [] {removeEndOfLine(st)}), 2);
			// The result of makeDirectory is not checked; only the second changeWorkingDirectory
			// decides which message is shown.
			ftp.makeDirectory(se);			
			changedir = ftp.changeWorkingDirectory(se);	
			if (changedir) {
				temp = Messages.getString("ApacheFTPClient.17");
				AutoPDStandardLogger.getLogger(project).showUser(MessageFormat.format(temp, new Object [] {se}), 2);  	
			}else{
				temp = Messages.getString("ApacheFTPClient.18");
				AutoPDStandardLogger.getLogger(project).showUser(MessageFormat.format(temp, new Object [] {se}), 2);
			    String dir = ftp.printWorkingDirectory();
			    temp = Messages.getString("ApacheFTPClient.19");
				AutoPDStandardLogger.getLogger(project).showUser(MessageFormat.format(temp, new Object [] {dir}), 2);
			}		
		}		
	}
	
	
	
	public void list() throws IOException {
	    // Lists the current working directory; a heading is shown first, then one message per
	    // entry name.
	    FTPFile[] fileset = ftp.listFiles();
	    
	    String name = null;
	    String temp = Messages.getString("ApacheFTPClient.5");
	    AutoPDStandardLogger.getLogger(project).showUser(temp, 2);
	    for (int i = 0; i < fileset.length; i++) {
			name = fileset[i].getName();
			temp = Messages.getString("ApacheFTPClient.6");
			AutoPDStandardLogger.getLogger(project).showUser(MessageFormat.format(temp, new Object [] {name}), 2);
		}	    
	}
	
	
	public void delete(String se) throws IOException {
	 
	    boolean b = ftp.deleteFile(se);
	    String temp = Messages.getString("ApacheFTPClient.7");
		// The Boolean from deleteFile is passed as the second template argument, so the message
		// shows whether the delete succeeded.
		AutoPDStandardLogger.getLogger(project).showUser(MessageFormat.format(temp, new Object [] {se, new Boolean(b)}), 2); 	    
	}
	
	
	
	
	public void put(String local, String remote) throws Exception {
	    String methodName = "put";
	    logger.entering(sourceClass, methodName);	    
	    
		// check local file
		File f = new File(local);
		// A missing local file is logged as SEVERE and thrown before any data connection is
		// opened.
		if (!f.exists()) {	
			logger.logp(Level.SEVERE, sourceClass, methodName, MessageFormat.format(Messages.getString("ApacheFTPClient.8"), new Object [] {local}));			
		    throw new Exception(MessageFormat.format(Messages.getString("ApacheFTPClient.9"), new Object [] {local}));
		}


		int readcount = 0;
		long orig = 0;
		long totalreadcount = 1;
		
		byte[] buf = new byte[1024];
		long fileLength = new File(local).length();
		String temp = Messages.getString("ApacheFTPClient.10");
		AutoPDStandardLogger.getLogger(project).showUser(MessageFormat.format(temp, new Object [] {new Long(fileLength), server}), 2);			
		
		

		FileInputStream inFile = new FileInputStream(local);
		// storeFileStream returns null when the server refuses to open the transfer; the local
		// stream is then closed and the reply text is thrown.
		OutputStream os = ftp.storeFileStream(remote);
		if (os == null) {
			inFile.close();
			throw new IOException(removeEndOfLine(ftp.getReplyString()));
		}
		BufferedOutputStream bos = new BufferedOutputStream(os);
		
		String st = ftp.getReplyString();
		temp = Messages.getString("ApacheFTPClient.11");
		AutoPDStandardLogger.getLogger(project).showUser(MessageFormat.format(temp, new Object [] {removeEndOfLine(st)}), 2);
		
		long start =  System.currentTimeMillis();
		// read returns -1 at end of file, so an empty file leaves the loop at once and never
		// reaches the percentage division below.
		while ((readcount = inFile.read(buf)) >= 0) {
			orig += readcount;
			bos.write(buf, 0, readcount);
			
			// report progress at most every ten seconds
			long stop = System.currentTimeMillis();
			// Example: a chunk written 10001 ms after start passes this check; with 524288 of
			// 1048576 bytes sent, the percentage is 524288*100/1048576 = 50, and start is reset
			// for the next interval.
			if ((stop - start <= 10000))
				continue;
			totalreadcount ++;			
			temp = Messages.getString("ApacheFTPClient.12");
			AutoPDStandardLogger.getLogger(project).showUser(MessageFormat.format(temp, new Object [] {new Long(orig), new Long(fileLength), new Long(orig*100/fileLength)}), 2);
			
			start = System.currentTimeMillis();
		}
	
		temp = Messages.getString("ApacheFTPClient.13");
		AutoPDStandardLogger.getLogger(project).showUser(MessageFormat.format(temp, new Object [] {new Long(orig)}), 2);
		inFile.close();
		// The data stream must be closed before completePendingCommand, which reads the final
		// transfer reply; false means the server reported failure, and the reply is thrown.
		bos.close();		
		if (!ftp.completePendingCommand()) {
			throw new IOException(removeEndOfLine(ftp.getReplyString()));
		}
	}
	
	
	
	
	public void get(String local, String remote) throws Exception {
	    // The local file is created or truncated before the transfer, so a failed retrieve leaves
	    // it in place and only reports messages without throwing.
	    FileOutputStream out = new FileOutputStream(local);
	    
	    boolean b = ftp.retrieveFile(remote, out);
	    
	    String st = ftp.getReplyString();
	    if(!b){
	    	String temp = Messages.getString("ApacheFTPClient.14");
	    	AutoPDStandardLogger.getLogger(project).showUser(MessageFormat.format(temp, new Object [] {remote}), 2);
	    	temp = Messages.getString("ApacheFTPClient.15");
			AutoPDStandardLogger.getLogger(project).showUser(MessageFormat.format(temp, new Object [] {removeEndOfLine(st)}), 2);						
	    }	    
	    out.flush();
	    out.close();
	}
	
	
	public void binary() throws Exception {	 
	    // The type applies to later transfers on this connection.
	    ftp.setFileType(FTP.BINARY_FILE_TYPE);
	    String st = ftp.getReplyString();
		String temp = Messages.getString("ApacheFTPClient.16");
		AutoPDStandardLogger.getLogger(project).showUser(MessageFormat.format(temp, new Object [] {removeEndOfLine(st)}), 2);
	}
	
	
	public void ascii() throws Exception {
	    ftp.setFileType(FTP.ASCII_FILE_TYPE);
	}

	
	
	
	/**
	 * Prints the character codes of CR and LF, runs removeEndOfLine on a two-line sample reply,
	 * then connects to the host from the ftp.host system property (or its default) and logs in.
	 */
	public static void main(String args[]) {
	    String hostname = System.getProperty("ftp.host", "ftp.sample-host.example");
	    String username = "anonymous";
	    String passwd = "test@us";	    
	  
	    try {
	    	char ac = 0x0d;
	    	System.out.println(Integer.valueOf(ac).intValue());
	    	
	    	char ac1 = 0x0a;
	    	System.out.println(Integer.valueOf(ac1).intValue());	    	
	    	
	    	StringBuffer sb = new StringBuffer("");
	    	sb.append("220-FTPD1 IBM FTP CS V1R9 at mvs1.sample-host.example, 18:14:25 on 2007-07-25.");
	    	sb.append((char) 0x0d);
	    	
	    	sb.append((char) 0x0a);
	    	sb.append("220 Connection will close if idle for more than 60 minutes.");
	    	
	    	ApacheFTPClient af = new ApacheFTPClient();
	    	af.removeEndOfLine(sb.toString());
	    	System.out.println("done");
	    	
	    	af.openServer(hostname);
	    	af.login(username, passwd);
	               
            System.out.println("autopd FTP performed!");
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	
	public void closeServer() throws Exception {
		ftp.disconnect();
		String st = ftp.getReplyString();
		// Uses a fixed English pattern instead of a Messages key.
		AutoPDStandardLogger.getLogger(project).showUser(MessageFormat.format("ApacheFTPClient close: {0}", new Object [] {removeEndOfLine(st)}), 2);		
	}
	
	
	
	// Strips all line feed and carriage return characters.
	String removeEndOfLine(String st) {
		// Null becomes an empty string, so the message formatting above always receives a non-null
		// argument.
		if (null == st)
			return "";
		
		StringBuffer sb = new StringBuffer(st);
		// The first loop removes every LF, the second every CR, without putting a separator in
		// their place; for example "220-A\r\n220 B" becomes "220-A220 B".
		while (true) {
			int temp = sb.toString().indexOf(0x0a);
			if (temp != -1) {				
				sb.delete(temp, temp + 1);				
			} else {
				break;
			}
		}
		
		while (true) {
			int temp1 = sb.toString().indexOf(0x0d);
			if (temp1 != -1) {
				sb.delete(temp1, temp1 + 1);
			} else {
				break;
			}
		}
		
		return sb.toString();
	}
	
	
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

 
}
