/*
 * Writes a DOM document to a file. The File overload calls backupXMLFile first, writes through
 * XMLUtils.writeDocument, and if anything throws, logs a SEVERE message and calls restoreXMLFile.
 * The String overload wraps the name in a File and logs whatever still escapes. Both log under the
 * class name that the static block resolves.
 */
package com.ibm.autopd.utils.sharedelements;

import com.ibm.autopd.internal.shared.nls.Messages;
import com.ibm.autopd.shared.core.SharedLogger;
import com.ibm.autopd.utils.XMLUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

/**
 * Extension of the xml utility class.<br>
 * This class provides the ability to write xml file as well.<br>
*/
public class XMLUtils_V2 extends com.ibm.autopd.utils.XMLUtils
{
	private static String sourceClass;
	private static Logger logger;
	static Class classCache;
	static {
		Class clazz = classCache;
		if (clazz == null) {
			try {
				clazz = Class.forName("com.ibm.autopd.utils.sharedelements.XMLUtils_V2");
			}
			catch (ClassNotFoundException x) {
				throw new NoClassDefFoundError(x.getMessage());
			}
			classCache = clazz;
		}
		sourceClass = clazz.getName();
		logger = SharedLogger.logger;
	}
	public static void writeDocumentToFile(File outFile, Document doc)
    {
        final String METHOD_NAME="writeDocumentToFile";
     
        // backup the previous xml file
        backupXMLFile(outFile);
        try
        {
            // If the FileWriter constructor or writeDocument throws, close is skipped and control
            // jumps to the catch, which restores the earlier file.
            FileWriter writer = new FileWriter(outFile);
            XMLUtils.writeDocument(writer, doc);
            writer.close();
        }
        catch(Exception e)
        {
            String message = Messages.getString("XMLUTILS_WRITE_EX",outFile.getName());
            logger.logp(Level.SEVERE, sourceClass, METHOD_NAME,message,e);				
            
            // if unsuccessful, restore from backup
            restoreXMLFile(outFile);
        }
        
    }
	public static void writeDocumentToFile(String outFileName, Document doc)
    {
        final String METHOD_NAME="writeDocumentToFile";
        try
        {
            // The File overload catches its own exceptions, so this catch sees only failures
            // outside it, such as new File throwing on a null name.
            writeDocumentToFile(new File(outFileName), doc);
        }
        catch(Exception e)
        {
            String message = Messages.getString("XMLUTILS_WRITE_EX", outFileName);
            logger.logp(Level.SEVERE, sourceClass, METHOD_NAME,message,e);				
        }
    }

	public static void main(String[] args)
	{
		
	}
}
