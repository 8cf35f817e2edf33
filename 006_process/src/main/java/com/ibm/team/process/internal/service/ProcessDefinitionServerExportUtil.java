package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.File;
import java.io.IOException;

/**
 * Utility class containing methods for exporting process definitions.
 */
public class ProcessDefinitionServerExportUtil {
	
	/**
	 * Helper interface for the class.  Methods on this interface 
	 * provide the means for interacting with the JPO to export process definitions
	 * from the repository into a local file system.
	 *
	 * This allows the core logic within this import class to remain free of 
	 * actual calls to the repository.
	 * 
	 */
	public static interface IDefinitionExportHelper{
		
		/**
		 * Method used to determine whether or no the server is running in
		 * JTS mode.
		 * @return True/False for JTS Mode
		 * @throws TeamRepositoryException
		 */
		public boolean isJTSModeEnabled() throws TeamRepositoryException;
		
		/**
		 * Method used to export a given process definition into a ZIP file.
		 *
		 * @param pd The process definition to be exported.
		 * @return The produced ZIP file containing the exported process definition.
		 * @throws TeamRepositoryException
		 * @throws IOException 
		 */
		public File exportProcessDefinitionToArchive(IProcessDefinition pd) throws TeamRepositoryException, IOException;
		
		/**
		 * Method used to export the process of a project area as a template with a user-provided name, id and summary.
		 * 
		 * @param pa Project area whose process is exported
		 * @param templateName Name of the produced template
		 * @param templateId Id of the produced template
		 * @param templateSummary Summary of the produced template
		 * @return The produced zip file containing the exported process definition.
		 * @throws TeamRepositoryException
		 * @throws IOException
		 */
		public File exportProcessDefinitionToArchive(IProjectArea pa, String templateName, String templateId, String templateSummary) throws TeamRepositoryException, IOException;
		
	}
	
	/**
	 * Exactly one of fDefinition and fProjectArea is set, depending on which constructor was used;
	 * the other is null.
	 */
	private final IDefinitionExportHelper fExportHelper;
	private final IProcessDefinition fDefinition;
	private final IProjectArea fProjectArea;
	
	/**
	 * Constructor.  Stores definition and related helper information
	 *
	 * @param definition The process definition to be exported
	 * @param exportHelper The <code>IDefinitionExportHelper</code> containing repository methods for 
	 * executing the export
	 */
	public ProcessDefinitionServerExportUtil(IProcessDefinition definition, IDefinitionExportHelper exportHelper){
		// Only the no-argument export may be used with this instance, since fProjectArea is null.
		fDefinition = definition;
		fExportHelper = exportHelper;
		fProjectArea = null;
	}
	
	public ProcessDefinitionServerExportUtil(IProjectArea projectArea, IDefinitionExportHelper exportHelper)
	{
		// Only the templated export may be used with this instance, since fDefinition is null.
		fProjectArea = projectArea;
		fExportHelper = exportHelper;
		fDefinition = null;		
	}
	
	/**
	 * Method to export the process container group to a ZIP file.
	 * @return The produced ZIP file containing the exported process definition.
	 * @throws TeamRepositoryException
	 * @throws IOException 
	 */
	 public File exportProcessContainerToArchive() throws TeamRepositoryException, IOException{
		// Passes fDefinition as is, so on an instance built from a project area the helper
		// receives null.
		return fExportHelper.exportProcessDefinitionToArchive(fDefinition);
	}
	 
	 public File exportProcessContainerToArchive(String templateName, String templateId, String templateSummary) throws TeamRepositoryException, IOException{
		// Passes fProjectArea as is, so on an instance built from a definition the helper receives
		// null.
		return fExportHelper.exportProcessDefinitionToArchive(fProjectArea, templateName, templateId, templateSummary);
	}
	 
}
