/*
 * Offers the same FTP operations on top of sun.net.ftp.FtpClient. openServer connects with
 * FtpClient.create, and login, rcd, binary, ascii, put, list and closeServer then work on that
 * client. Replies are shown with fixed English prefixes after line breaks are removed. put uploads
 * in 1 KB chunks, reports progress at tenths of the file, and closes the FTP connection itself
 * when it finishes. main runs open, login, cd, binary and put in that order from six command-line
 * arguments; on any failure it shows a dialog, logs the exception and exits.
 */
package com.ibm.autopd.utils.sharedelements;

import com.ibm.autopd.common.AutoPDStandardLogger;
import com.ibm.autopd.internal.shared.nls.Messages;
import com.ibm.autopd.shared.core.SharedLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.apache.tools.ant.Project;

import java.io.InputStream;
import sun.net.ftp.FtpClient;

public class AutoPDFTPV2 {
	private static String sourceClass = null;
	private static Logger logger = null;
	static Class classRef;
	static {
		// classRef is only assigned here, so the class is resolved by name once and its name
		// becomes sourceClass for logging.
		Class classST = null;
		if (classRef == null) {
			try {
				classST = Class.forName("com.ibm.autopd.utils.sharedelements.AutoPDFTPV2");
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
	 * Null until openServer creates it; all other operations use it.
	 */
	private FtpClient fc;
	/**
	 * Package-private, so classes in the same package can also set it directly.
	 */
	Project project;
	
	public AutoPDFTPV2() {		
	}
	
	public void openServer(String se) throws Exception {
		server = se;
		// create both builds the client and connects, so the last response is the server greeting.
		fc = FtpClient.create(se);
		String st = fc.getLastResponseString();
		AutoPDStandardLogger.getLogger(project).showUser("AutoPDFTP open: " + removeEndOfLine(st), 2);
	}
	
	
	// Strips all line feed and carriage return characters.
	String removeEndOfLine(String st) {
		if (null == st)
			return "";
		
		StringBuffer sb = new StringBuffer(st);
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
	
	
	public void login(String user, String passwd) throws Exception {
		// The password is passed as a char array, as this FtpClient login requires.
		fc.login(user, passwd.toCharArray());
		String st = fc.getLastResponseString();
		AutoPDStandardLogger.getLogger(project).showUser("AutoPDFTP login: " + removeEndOfLine(st), 2);
    }
	
	
	public void rcd(String se) throws Exception {		
		// Unlike ApacheFTPClient.rcd, no directory is created here when the change fails.
		fc.changeDirectory(se);		
		String st = fc.getLastResponseString();
		AutoPDStandardLogger.getLogger(project).showUser("AutoPDFTP cd: " + removeEndOfLine(st), 2);
	}
	
	public void put(String local, String remote) throws Exception {
	    String methodName = "put";
	    logger.entering(sourceClass, methodName);
	    
		// check local file
		File f = new File(local);
		if (!f.exists()) {
			logger.logp(Level.SEVERE, sourceClass, methodName, Messages.getString("FTP_V2_EX", local));    
		    throw new Exception(local + ": local file not found");
		}

		
		int readcount = 0;		
		long orig = 0;
		long totalreadcount = 1;
		
		byte[] buf = new byte[1024];
		long fileLength = new File(local).length();
		        
		AutoPDStandardLogger.getLogger(project).showUser(Messages.getString("FTP_V2_SENT1_INFO", new Long(fileLength), server), 2);		
					
		FileInputStream inFile = new FileInputStream(local);
		// putFileStream opens the data connection for the remote name; its reply is shown right
		// after.
		BufferedOutputStream bos = new BufferedOutputStream(fc.putFileStream(remote));
		String st = fc.getLastResponseString();
		AutoPDStandardLogger.getLogger(project).showUser("AutoPDFTP put: " + removeEndOfLine(st), 2);
		
		while ((readcount = inFile.read(buf)) >= 0) {
			orig += readcount;
			bos.write(buf, 0, readcount);
			
			// report progress in steps of one tenth of the file
			if (orig >= totalreadcount * fileLength/10 && totalreadcount <= 10) {
				totalreadcount ++;
				AutoPDStandardLogger.getLogger(project).showUser(Messages.getString("FTP_V2_SENT2_INFO", new Long(orig), new Long(fileLength)), 2);	
			}
		}
	
		AutoPDStandardLogger.getLogger(project).showUser(Messages.getString("FTP_V2_SENT3_INFO", new Long(orig)), 2);
		inFile.close();
		bos.close();
		
		// Closing the client ends the session, so this instance cannot run further commands after
		// put.
		fc.close();		
	}
	
	
	
	public void binary() throws Exception {
		fc.setBinaryType();
		String st = fc.getLastResponseString();
		AutoPDStandardLogger.getLogger(project).showUser("AutoPDFTP binary: " + removeEndOfLine(st), 2);
	}
	
	
	public void ascii() throws Exception {
	    fc.setAsciiType();
	}

	public void list() throws Exception {
	    // list(null) lists the current directory; each byte is appended as one char, and the
	    // result goes to standard output rather than to the user logger.
	    InputStream ret = fc.list(null);
	    StringBuffer sb = new StringBuffer();
	    int r = -1;
	    while ((r = ret.read()) != -1) {
	    	sb.append((char)r);
	    }
	    
	    System.out.println(sb);
	}	
	

	public void closeServer() throws Exception {
		fc.close();
		// The response is read after close, so it shows whatever reply the client last recorded.
		String st = fc.getLastResponseString();
		AutoPDStandardLogger.getLogger(project).showUser("AutoPDFTP close: " + removeEndOfLine(st), 2);
	}	
	
	
	
	
	public static void main(String args[]) {
		String methodName = "main";
		logger.entering(sourceClass, methodName);
		
		// With fewer than six arguments, only the usage line is printed.
		if(args.length < 6) {
			System.out.println("Usage: java AutoPDFTP server user passwd localfile remoteDir remotefile");
			return;
		}
		
		String servername = args[0];
    	String username = args[1];
    	String passwd = args[2];
    	String localfile = args[3];
    	String remotedir = args[4];
    	String remotefile = args[5];
	    
    	try {  
    		char ac = 0x0d;
	    	System.out.println(Integer.valueOf(ac).intValue());
	    	
	    	char ac1 = 0x0a;
	    	System.out.println(Integer.valueOf(ac1).intValue());	
    		
    		
    		AutoPDFTPV2 af = new AutoPDFTPV2();
	    	af.openServer(servername);
	    	af.login(username, passwd);
	    	af.rcd(remotedir);
	    	
	    	af.binary();
	    	af.put(localfile, remotefile);
	               
            System.out.println("autopd FTP performed!");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in the sequence shows a dialog whose answer is ignored, logs the
            // exception as SEVERE, and then ends the JVM with status 0.
            JOptionPane.showConfirmDialog(null,
                   "FTP failed!! Please send zip file manually.",
                    null, JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.INFORMATION_MESSAGE);
            logger.logp(Level.SEVERE, sourceClass, methodName, Messages.getString("FTP_V2_SENT_EX"), e);
            System.exit(0);
        }
	}
	
	
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

 
}
