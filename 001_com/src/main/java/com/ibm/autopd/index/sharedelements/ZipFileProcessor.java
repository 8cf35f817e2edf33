/*
 * Turns the entries of a zip archive into an XML archive index, grouping them under the categories
 * listed in an archive index instructions file. The constructor parses the instructions through a
 * FileInfoExtractorProcessor and opens an output stream on the index file, so an index path that
 * cannot be opened fails at construction. process creates one fileList element per instruction
 * category. It then matches each non-directory zip entry against the instruction filters and adds
 * a file element under each category whose name equals the filter's category, ignoring case.
 * Finally it serializes the indented document to the index file.
 */
package com.ibm.autopd.index.sharedelements;

import com.ibm.autopd.internal.shared.nls.Messages;
import com.ibm.autopd.shared.core.SharedLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds an archive index XML document from the entries of a zip file,
 * grouped by the categories of the archive index instructions.
 */
public class ZipFileProcessor 
{
  private static final String Copyright =
    "(C) COPYRIGHT Sample Vendor Ltd., 2006. " +
    "All Rights Reserved * Licensed Materials - Property of Sample Vendor " +
    "US Government Users Restricted Rights - Use, duplication or disclosure " +
    "restricted by GSA ADP Schedule Contract with Sample Vendor Ltd.";
    
      /**
       * Class name passed to every logger entering, exiting and logp call in this class; it is set
       * once by the static initializer.
       */
      private static String sourceClass;
        private static Logger logger;
        

        /**
         * Holds the Class object looked up by name in the static initializer; a failed lookup is
         * rethrown as NoClassDefFoundError, so the class fails to initialize.
         */
        static Class cachedClass   = null;

        static {
        if (cachedClass == null) {
            try { cachedClass = Class.forName("com.ibm.autopd.index.sharedelements.ZipFileProcessor");
            } catch (ClassNotFoundException e) {
              throw new NoClassDefFoundError(e.getMessage());
            }
        }    
        sourceClass = cachedClass.getName();
        // All instances share the logger taken from SharedLogger.
        logger = SharedLogger.logger;
    }

    
    /**
     * process reads srcZipFile and archiveIndexFilename when it runs, so calling their setters
     * before process changes which zip is read and which file is written.
     */
    String srcZipFile = null;
    String archiveIndexInstructionsFile = null;
    String archiveIndexFilename = null;
    
    /**
     * Parsed instructions; supplies the category list and the match used for each zip entry.
     */
    FileInfoExtractorProcessor extractorProcessor = null;
    /**
     * Opened on the index file by the constructor and closed at the end of process.
     */
    OutputStream outputStream= null;

    /**
     * Constructor
     * @param srcZipFile
     * @param archiveIndexInstructionsFile
     * @param archiveIndexFilename
     */
    public ZipFileProcessor(String srcZipFile, String archiveIndexInstructionsFile, String archiveIndexFilename) throws Exception
    {
        this.srcZipFile = srcZipFile;
        this.archiveIndexInstructionsFile = archiveIndexInstructionsFile;
        this.archiveIndexFilename = archiveIndexFilename;
        // The instructions are parsed before the index file is opened, so a parse failure throws
        // before the index file is created or truncated.
        extractorProcessor = getFileInfoExtractorProcessor(archiveIndexInstructionsFile);
        outputStream = getOutputStream(archiveIndexFilename);
    } 

    /**
     * Create and process the archive index instructions file
     * @param archiveIndexInstructionsFile
     * @return the processor holding the parsed instructions
     * @throws Exception
     */
    public FileInfoExtractorProcessor getFileInfoExtractorProcessor(String archiveIndexInstructionsFile) throws Exception
    {

        FileInfoExtractorProcessor extractorProcessor = new FileInfoExtractorProcessor();            
        
        // Fills the processor's file list and filters from the instructions file; the same
        // processor answers getFileList and match during process.
        extractorProcessor.parseFileDirectives(archiveIndexInstructionsFile);

        return extractorProcessor;
    }

    /**
     * Opens a file output stream on the given archive index file.
     * @param archiveIndexFilename
     * @return the opened output stream
     * @throws Exception
     */
    public OutputStream getOutputStream(String archiveIndexFilename) throws Exception
    {
        // Opening a FileOutputStream creates the file, or truncates it if it already exists.
        FileOutputStream fos = new FileOutputStream(new File(archiveIndexFilename));
        return fos;
    }    

    /**
     * Builds and writes the index for srcZipFile in one pass; an IOException or
     * ParserConfigurationException is logged at SEVERE instead of being thrown, and the zip and
     * outputStream are still closed afterwards.
     */
    public void process() throws Exception
    {
    String methodName = "process";
    logger.entering(sourceClass, methodName); 

    // Opening the zip first means a missing or unreadable archive throws before any XML is built.
    ZipFile zipFile = new ZipFile(srcZipFile);
    String entryName = null;

    /**
     * Build a vector of Elements for the category attributes
     */
    Vector catElementVector = new Vector();
    // Sized to the category count so that toArray below fills this same array in place, keeping
    // the order of the instruction file list.
    Element catElements[] = new Element[extractorProcessor.getFileList().size()];

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder db = null;
    try
    {
        db = dbf.newDocumentBuilder();

        Document document = db.newDocument();

        /**
         * Create the index root element
         */
        Element indexRoot = document.createElement(AutoPDIndexConstants.archiveIndex);
        document.appendChild(indexRoot);

        /**
         * Add the categories
         */
        Element newElement = null;
        // One fileList element per instruction entry, in list order; an entry with no category
        // gets no attribute, so getAttribute returns an empty string for it later.
        for (Iterator it = extractorProcessor.getFileList().iterator(); it.hasNext();)
        {
            FileListElement element = (FileListElement) it.next();
            newElement = document.createElement(AutoPDIndexConstants.fileList);
            if (element.getCategory() != null)
            {
                newElement.setAttribute(AutoPDIndexConstants.category, element.getCategory());
            }
            catElementVector.add(newElement);
        }

        // Convert to element array
        catElementVector.toArray(catElements);

            /**
             * Iterate the zip to process and add to the document
             */
           for (Enumeration entries = zipFile.entries(); entries.hasMoreElements();)
           {
               ZipEntry entry = (ZipEntry) entries.nextElement();
               entryName = entry.getName();
               // Directory entries are skipped; only file entries are matched against the filters.
               if (!entry.isDirectory())
               {
                   // Null means no filter matched, and the entry is left out of the index.
                   FileFilterObject matchFileFilterObject = extractorProcessor.match(entryName);
                   if (matchFileFilterObject != null)
                   {
                       /**
                        * Found a matching file filter.
                        * Iterate the category element list and insert into correct category.
                        */
                       FileElement element = matchFileFilterObject.getFileElement();
                       // The loop does not stop at the first hit: if two instruction entries share
                       // a category, for example both named logs, a separate file element is
                       // created and appended to each.
                       for (int i = 0; i < catElements.length; ++i)
                       {
                           String catName = catElements[i].getAttribute(AutoPDIndexConstants.category);
                           // Case-insensitive, so a filter category of Logs matches a fileList
                           // category of logs.
                           if (catName.compareToIgnoreCase(matchFileFilterObject.getCategory()) == 0)
                           {
                               //Add the element to the document
                               newElement = document.createElement(AutoPDIndexConstants.file);
                               if (element.getFileDescription() != null)
                               {
                                   newElement.setAttribute(AutoPDIndexConstants.fileDescription, element.getFileDescription());
                               }

                               if (element.getFileName() != null)
                               {
                                   // The attribute holds the zip entry path, such as dir/app.log;
                                   // the instruction's own file name only decides whether the
                                   // attribute is written.
                                   newElement.setAttribute(AutoPDIndexConstants.fileName, entryName);
                               }

                               // Tags are written only when non-empty, so an empty tag string
                               // leaves the attribute off.
                               if (element.getFileTags() != null && element.getFileTags().length() > 0)
                               {
                                   newElement.setAttribute(AutoPDIndexConstants.fileTags, element.getFileTags());
                               }

                               // Add this element to the category element                                    
                               catElements[i].appendChild(newElement);
                           }
                       }
                   }
               }
           }

           /**
            * Add all of the categories to the index
            */
           for (int i = 0; i < catElements.length; ++i)
           {
               // Categories are attached only after all entries are placed, so a category that
               // matched nothing still appears as an empty fileList element.
               indexRoot.appendChild(catElements[i]);
           }

           /**
            * Finally - output the file to the index
            */
           OutputFormat format = new OutputFormat(document);
           format.setIndenting(true);

             // archiveIndexFilename is read at this point, so a setArchiveIndexFilename call made
             // before process changes the file written here.
             FileOutputStream stream = new FileOutputStream(archiveIndexFilename);
           XMLSerializer serializer = new XMLSerializer(stream, format);
           serializer.serialize(document);
           stream.close();

       }
       catch (IOException e)
       {
           logger.logp(Level.SEVERE, sourceClass, methodName, Messages.getString("INDEX1_EX"), e); 
       }
       catch (ParserConfigurationException e)
       {
           logger.logp(Level.SEVERE, sourceClass, methodName, Messages.getString("INDEX2_EX"), e); 
       }

       // Reached after success and after either logged exception.
       outputStream.close();
       zipFile.close();

    logger.exiting(sourceClass, methodName);

}  

    /**
     * @return the archiveIndexFilename
     */
    public String getArchiveIndexFilename()
    {
        return archiveIndexFilename;
    }

    /**
     * @param aArchiveIndexFilename the archiveIndexFilename to set
     */
    public void setArchiveIndexFilename(String aArchiveIndexFilename)
    {
        archiveIndexFilename = aArchiveIndexFilename;
    }

    /**
     * @return the archiveIndexInstructionsFile
     */
    public String getArchiveIndexInstructionsFile()
    {
        return archiveIndexInstructionsFile;
    }

    /**
     * @param aArchiveIndexInstructionsFile the archiveIndexInstructionsFile to set
     */
    public void setArchiveIndexInstructionsFile(String aArchiveIndexInstructionsFile)
    {
        // Only stores the path; the instructions already parsed by the constructor stay in
        // extractorProcessor, so setExtractorProcessor is what changes the filters process uses.
        archiveIndexInstructionsFile = aArchiveIndexInstructionsFile;
    }

    /**
     * @return the extractorProcessor
     */
    public FileInfoExtractorProcessor getExtractorProcessor()
    {
        return extractorProcessor;
    }

    /**
     * @param aExtractorProcessor the extractorProcessor to set
     */
    public void setExtractorProcessor(FileInfoExtractorProcessor aExtractorProcessor)
    {
        extractorProcessor = aExtractorProcessor;
    }

    /**
     * @return the srcZipFile
     */
    public String getSrcZipFile()
    {
        return srcZipFile;
    }

    /**
     * @param aSrcZipFile the srcZipFile to set
     */
    public void setSrcZipFile(String aSrcZipFile)
    {
        srcZipFile = aSrcZipFile;
    }

    /**
     * @return the outputStream
     */
    public OutputStream getOutputStream()
    {
        return outputStream;
    }

    /**
     * @param aOutputStream the outputStream to set
     */
    public void setOutputStream(OutputStream aOutputStream)
    {
        outputStream = aOutputStream;
    }

    /**
     * Runs one index build on fixed sample paths.
     */
    public static void main(String[] args) throws Exception
    {
        ZipFileProcessor p = new ZipFileProcessor(
                "c:/temp/FilterFile/testMH.zip",
                "c:/temp/FilterFile/archive_index_instructions.xml",
                "c:/temp/FilterFile/archive_index.xml"
            );
        p.process();
    }
}
