/*
 * Export participant that saves data from templatization participants into the archive when a
 * project area is exported; for a process definition it does nothing. Each templatization
 * extension with a non-empty id is asked for its data. Non-empty data is written as the next
 * numbered file in the attachments directory, and its path is appended to attachments.txt,
 * continuing the numbering the export helper started. A failure in one extension is logged and the
 * loop moves on, so nothing is thrown back to the caller.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.service.IProcessDefinitionExportParticipantService;
import com.ibm.team.process.internal.common.util.ProcessDefinitionUtil;
import com.ibm.team.process.service.ITemplatizationParticipant;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class ProcessDefinitionExportTemplatizationParticipant extends AbstractService implements IProcessDefinitionExportParticipantService {

	public void exportParticipant(File exportDir, String templateId) throws TeamRepositoryException {
        //Do nothing when this participant is used to export a process definition.
    }
	
	/**
	 * exportDir is the archive's template directory, the same one the export helper writes
	 * attachments.txt and the attachments folder into.
	 */
	public void exportParticipant(File exportDir, IProjectArea projectArea) throws TeamRepositoryException {
        IConfigurationElement[] templatizationParticipantExtensions = TemplatizationParticipantRegistry.INSTANCE.getAllParticipantExtensions();
        
        for (IConfigurationElement templatizationParticipantExtension : templatizationParticipantExtensions) {
            String id = templatizationParticipantExtension.getAttribute("id"); //$NON-NLS-1$
            if (id != null && id.length() > 0) {
                try {
                    // A new participant instance is created from each extension element on every
                    // export.
                    ITemplatizationParticipant templatizationParticipant  = TemplatizationParticipantRegistry.INSTANCE.createParticipant(templatizationParticipantExtension);
                    byte[] data = templatizationParticipant.getDataToBeSavedInTemplate(projectArea);
                    if (data != null && data.length > 0) {
                        //write content into 'attachments' dir.
                        IPath path = new Path(ProcessTemplatizationParticipantUtil.createProcessAttachmentPath(id));
                        String extension = path.getFileExtension();
                        
                        String attachmentsTxtFileName = "attachments.txt"; //$NON-NLS-1$
                        // Both attachments.txt and the attachments directory are created here when
                        // the helper wrote none, which happens when the container has no process
                        // attachments.
                        File attachmentsTxtFile = ProcessDefinitionUtil.getChild(exportDir, attachmentsTxtFileName);
                        if (attachmentsTxtFile == null) {
                            attachmentsTxtFile = ProcessDefinitionUtil.createFile(exportDir, attachmentsTxtFileName, false);
                        }
                        String attachmentsFileName = "attachments"; //$NON-NLS-1$
                        File attachmentsFile = ProcessDefinitionUtil.getChild(exportDir, attachmentsFileName);
                        if (attachmentsFile == null) {
                            attachmentsFile = ProcessDefinitionUtil.createFile(exportDir, attachmentsFileName, true);
                        }
                        
                        // The next file number equals the count of existing lines. For example, if
                        // the helper wrote three paths and the extension is "xml", the data goes
                        // to "3.xml" and its path becomes the fourth line, so line N still names
                        // file N.
                        int count = computeAttachmentTxtEntries(attachmentsTxtFile);
                        String fileName = (extension == null) ? count + "" : count + "." + extension; //$NON-NLS-1$ //$NON-NLS-2$
                        writeBytesToFile(attachmentsFile, fileName, data);
                        
                        //append path to attachments.txt file 
                        String entry = path + System.getProperty("line.separator");//$NON-NLS-1$
                        // The path is appended only after its file is written, so a failed write
                        // adds no line and the next count does not skip a number.
                        ProcessDefinitionUtil.appendStringToFile(exportDir, attachmentsTxtFileName, entry);
                    }
                } catch (CoreException e) {
                    ProcessServicePlugin.getDefault().getLog().log(new Status(Status.ERROR, "com.ibm.team.process.service", //$NON-NLS-1$
                            Messages.getClientString("ProcessDefinitionCreator.4"), e)); //$NON-NLS-1$
                } catch (IOException e) {
                    ProcessServicePlugin.getDefault().getLog().log(new Status(Status.ERROR, "com.ibm.team.process.service", //$NON-NLS-1$
                            Messages.getClientString("ProcessDefinitionCreator.4"), e)); //$NON-NLS-1$
                } catch (TeamRepositoryException e) {
                    ProcessServicePlugin.getDefault().getLog().log(new Status(Status.ERROR, "com.ibm.team.process.service", //$NON-NLS-1$
                            Messages.getClientString("ProcessDefinitionCreator.5"), e)); //$NON-NLS-1$
                }
            }
        }
    }

	
	/**
	 * Counts lines until end of file or the first blank or whitespace-only line, whichever comes
	 * first; an empty file gives 0. The reader is closed in finally.
	 */
	private int computeAttachmentTxtEntries(File attachementTxtFile) throws IOException {
        int count = 0;
        BufferedReader br = null;
        try {
            String line = null;
            br = new BufferedReader( new FileReader( attachementTxtFile ) );
            while ((line = br.readLine()) != null) {
                if (line.trim().length() == 0) {
                    break;
                }
                ++count;
            }
        } finally {
            if (br != null) {
                br.close();
            }
        }
        return count;
    }
	
	/**
	 * The directory passed in is the attachments folder. It creates a plain file there, writes the
	 * bytes, and closes the stream in finally.
	 */
	private void writeBytesToFile(File exportDir, String fileName, byte[] byteArray) throws IOException, TeamRepositoryException {
	        File file = ProcessDefinitionUtil.createFile(exportDir, fileName, false);
	        FileOutputStream out= new FileOutputStream(file);
	        try {
	            out.write(byteArray);
	        } finally {
	            out.close();
	        }
	    }

}
