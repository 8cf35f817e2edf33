package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.util.ProcessDefinitionUtil;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utility class containing methods for importing process definitions.
 */
public class ProcessDefinitionServerImportUtil {
	
	/**
	 * Helper interface for the class.  Methods on this interface 
	 * provide the means for interacting with the JPO to import process definitions
	 * or process items to the repository from a local file system.
	 *
	 * This allows the core logic within this import class to remain free of 
	 * actual calls to the repository.
	 * 
	 */
	public static interface IDefinitionImportHelper{
		
		/**
		 * Method used to determine whether or no the server is running in
		 * JTS mode.
		 * @return True/False for JTS Mode
		 * @throws TeamRepositoryException
		 */
		public boolean isJTSModeEnabled() throws TeamRepositoryException;
		
		/**
		 * Method used to interact with the repository to save the contents existing
		 * on  a local file system into the repository token store.
		 *
		 * @param f The <code>File</code> containing the contents to be persisted.
		 * @param filesName The relative path for the file relative to the content root.
		 * @param monitor The <code>IProgressMonitor</code> used to show and update progress.
		 * @return The content created for the containing file.
		 * @throws TeamRepositoryException
		 */
		public IContent createTextContentFromFile(File f, String filesName, IProgressMonitor monitor) throws TeamRepositoryException;
		

		/**
		 * Method used to interact with the repository to save multiple process items to the repository.
		 *
		 * @param items The array of <code>IProcessItem</code> objects to be persisted.
		 * @return Returns the saved items.
		 * @throws TeamRepositoryException
		 */
		public IProcessItem[] saveProcessItems(IProcessItem[] items, IProgressMonitor monitor) throws TeamRepositoryException;
				
		
		/**
		 * Method used to save a process definition from the files in the given directory
		 * into the repository.
		 *
		 * @param sourceDir The directory containing the process definition files.
		 * @param id The process id of the definition.
		 * @param name The name of the definition.
		 * @param isOverwrite Whether an existing definition may be overwritten.
		 * @param owningApplicationKey The key of the owning application.
		 * @return The saved process definition.
		 * @throws TeamRepositoryException
		 */
		public IProcessDefinition saveProcessDefinitionImportWithParticipants(File sourceDir, String id, String name, boolean isOverwrite, String owningApplicationKey)throws TeamRepositoryException;
	
	}
		
	/**
	 * Static method used to create a process definition from a local file system.
	 * 
	 * @param baseDir The base directory containing the files to be converted.
	 * @param name The name of the definition.
	 * @param processId The process id of the definition.
	 * @param isOverwrite Whether an existing definition may be overwritten.
	 * @param importHelper The <code>IDefinitionImportHelper</code> containing repository methods for
	 * executing the import.
	 * @param owningApplicationKey The key of the owning application.
	 * @param monitor The <code>IProgressMonitor</code> used to show and update progress.
	 * @return The created <code>IProcessDefinition</code>.
	 * @throws TeamRepositoryException
	 * @throws IOException 
	 */
	public static IProcessDefinition createDefinition(
			                                     File baseDir, 
			                                     String name,
			                                     String processId,
			                                     boolean isOverwrite, 
			                                     IDefinitionImportHelper importHelper,
			                                     String owningApplicationKey,                                         
			                                     IProgressMonitor monitor) throws TeamRepositoryException, IOException{
	
		if (monitor==null){
			monitor = new NullProgressMonitor();
		}
		// 1000 units are begun, but nothing here reports progress or calls done.
		monitor.beginTask("",1000); //$NON-NLS-1$
		
		// check for the basedir to exist
		if (! baseDir.exists()){
			// The directory is checked before the helper is called, so a bad path fails with a
			// message instead of inside the save.
			throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessDefinitionServerImportUtil.1"),baseDir)); //$NON-NLS-1$
		}
		if (! baseDir.isDirectory()){
			throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessDefinitionServerImportUtil.2"),baseDir)); //$NON-NLS-1$
		}
		
		// start the save process
		IProcessDefinition pd = importHelper.saveProcessDefinitionImportWithParticipants(baseDir,processId,name,isOverwrite, owningApplicationKey);
		return pd;
	}

	/**
	 * Loads a map of components URIs to versions from the given string.
	 * 
	 * @param componentsString	string containing the exported definition's components
	 * @return	map from component URI to version
	 * @throws TeamRepositoryException if the string can't be parsed
	 */
	public static Map loadComponentsFromString(String componentsString) throws TeamRepositoryException {
		try {
			Map map = new HashMap();
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			try {
				// External entities and DTDs are turned off, so parsing the uploaded string never
				// fetches outside resources. A parser that lacks one of these features stops the
				// import with a RuntimeException.
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
				docBuilderFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true); //$NON-NLS-1$
			} catch (ParserConfigurationException e) {
				throw new RuntimeException(e);
			}
			
			// The string is encoded as UTF-8 before parsing.
			Document document = docBuilderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(componentsString.getBytes("UTF-8"))); //$NON-NLS-1$
			
			NodeList components = document.getElementsByTagName("component"); //$NON-NLS-1$
			for (int i = 0; i < components.getLength(); i++) {
				Element component = (Element)components.item(i);
				String componentURI = component.getAttribute("uri"); //$NON-NLS-1$
				// getAttribute returns an empty string, not null, for a missing attribute, so a
				// component without a uri or version is stored under "".
				if (componentURI == null) {
					throw new TeamRepositoryException(Messages.getClientString("ProcessDefinitionServerImportUtil.3")); //$NON-NLS-1$ 
				}
				
				String componentVersion = component.getAttribute("version"); //$NON-NLS-1$
				if (componentVersion == null) {
					throw new TeamRepositoryException(Messages.getClientString("ProcessDefinitionServerImportUtil.4")); //$NON-NLS-1$ 
				}
				
				// A repeated uri keeps the last version seen.
				map.put(componentURI, componentVersion);
			}
			
			return map;
		} catch (SAXException e) {
			throw new TeamRepositoryException(e);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} catch (ParserConfigurationException e) {
			throw new TeamRepositoryException(e);
		} 
		
	}

	/**
	 * Checks whether the components (i.e. data providers, e.g. Requirements Management, Quality Management, etc.) imported with the process definitions could be used.
	 * It means checking if the versions could be used.
	 * 
	 * @param componentsString string containing the imported components
	 * @throws TeamRepositoryException if a version does not match
	 */
	public static void assertValidComponents(String componentsString) throws TeamRepositoryException {
		Map exportedComponents = loadComponentsFromString(componentsString);
		Map<String, String> currentComponents = ProcessDataProvidersRegistry.INSTANCE.getAllProcessDataProvidersVersions();

		Set currentEntries = currentComponents.entrySet();
		// Only components present both here and in the export are checked. Components known only
		// on one side are ignored.
		for (Iterator iterator = currentEntries.iterator(); iterator.hasNext();) {
			Map.Entry currentEntry = (Map.Entry) iterator.next();
			Object currentKey = currentEntry.getKey();
			String currentValue = (String) currentEntry.getValue();
			String exportedValue = (String) exportedComponents.get(currentKey);
			
			if (exportedValue != null) {
				ProcessDefinitionUtil.assertVersionMatch(exportedValue, currentValue);
			}
		}
	}
	
	/**
	 * Checks whether the fronting application imported process definitions could be used.
	 * To test this, it checks whether the (computed) version of the imported process definitions match the (computed) version of the exported process definitions.
	 * 
	 * @param componentsString contains the exported process definitions, their components (i.e. data providers, e.g. Requirements Management, Quality Management, etc.) and the computed version of the fronting app
	 * @param appIdentifier	identifier of the fronting app
	 * @param computedAppVersion version of the fronting app
	 * @throws TeamRepositoryException if validation fails
	 */
	public static void assertValidComponents(String componentsString, String appIdentifier, String computedAppVersion) throws TeamRepositoryException {
		Map exportedComponents = ProcessDefinitionServerImportUtil.loadComponentsFromString(componentsString);
		String exportedVersion = (String) exportedComponents.get(appIdentifier);
		// Unlike the component check, the fronting application must appear in the export, or the
		// import fails.
		if (exportedVersion == null) {
			throw new TeamRepositoryException(Messages.getClientString("ProcessDefinitionServerImportUtil.0")); //$NON-NLS-1$ 
		}
		ProcessDefinitionUtil.assertVersionMatch(exportedVersion, computedAppVersion);
	}

}
