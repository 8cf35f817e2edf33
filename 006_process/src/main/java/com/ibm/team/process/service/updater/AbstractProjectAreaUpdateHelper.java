package com.ibm.team.process.service.updater;

import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.foundation.common.util.IMemento;
import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.internal.service.AbstractProcessDataInitializer;
import com.ibm.team.process.internal.service.updater.MoreSpecificTemplatePropertiesFilenameFilter;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.utils.HashComputingInputStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * This class is provided to allow a provider of process
 * specification version updates to easily update a project area.
 * 
 */
public abstract class AbstractProjectAreaUpdateHelper {

	/**
	 * Update the configuration data of the project area based
	 * on the provided project area configuration data mementos. The updated data
	 * can either be stored directly into the referenced mementos or
	 * by creating new mementos from predefined XML descriptions
	 * (see {@link #getTopLevelMementos(String, String, String, String)}
	 * and {@link #getSnippetMementoWithNamespace(String, String, String)}).
	 * Please note: The subclass implementation should not modify the
	 * provided configurationDataMementos directly as this can lead
	 * to an inconsistent update.  
	 * @param configurationDataMementos
	 * @return <code>true</code> if an update has been performed, <code>false</code> otherwise
	 * @throws TeamRepositoryException
	 */
	public boolean updateConfigurationData(IMemento[] configurationDataMementos)
			throws TeamRepositoryException {
		// The default makes no change; subclasses override this method to perform updates.
		return false;
	}

	/**
	 * This method allows a provider of project area updates to add 
	 * configuration data to the provided configuration data mementos.
	 * The configuration data itself should be defined in an XML file
	 * contained in the plugin the subclass of <code>AbstractProjectAreaUpdateHelper</code>
	 * is defined in.
	 * @param dataMemento on input this parameter points to
	 * the top level element named configurationData in the 
	 * configuration data for the process specification. After invoking this 
	 * method, the implementation can add new configuration data to 
	 * dataMemento either from XML files contained in the plugin or it can
	 * create that data directly without referencing the configuration data from an
	 * XML file.
	 * @return <code>true</code> if configuration data has been added, <code>false</code> otherwise
	 * @throws TeamRepositoryException if an unrecoverable error occured
	 */
	public boolean addConfigurationData(IMemento dataMemento)
		throws TeamRepositoryException {
		return false;
	}
	
	/**
	 * This method provides an implementation of this interface a means
	 * to provide new process attachments which should be added resources of 
	 * the project area.
	 * This method will be invoked after {@link #addConfigurationData(IMemento)}
	 * has been invoked.
	 * @return the attachments to add to the project area, must not
	 * be <code>null</code>, can be an empty array.
	 * @throws TeamRepositoryException if an unrecoverable error occurs
	 */
	public IProcessAttachment[] getAttachmentsToAdd() throws TeamRepositoryException {
		// Returns an empty array, never null, as the contract above requires.
		return new IProcessAttachment[0];
	}
	
	/**
	 * Updates the project area specification based on the provided
	 * specification data memento. The implementation can
	 * either update the specification by modifying the specification
	 * referenced by the provided specificationMemento or by loading the 
	 * specification in a pre-defined XML format (see {@link #getSnippetMementoWithNamespace(String, String, String)},
	 * modifying it and inserting it as a child of the provided
	 * specificationMemento. Please note: The subclass implementation
	 * should not modify the provided specificationMemento directly as 
	 * this can lead to an inconsistent update.
	 * @param specificationMemento contains the specification stored in
	 * the project area, must not be <code>null</code>.
	 * @param specificationVersionId is <code>null</code> for a team area, otherwise specification version id of
	 * of this project area.
	 * @return <code>true</code> if an update has been performed, <code>false</code> otherwise
	 * @throws TeamRepositoryException if an unrecoverable error occurs
	 */
	public boolean updateSpecification(
			IMemento specificationMemento, String specificationVersionId)
			throws TeamRepositoryException {
		return false;
	}

	/**
	 * This helper implementation searches for a memento among
	 * the provided mementos (mementosToSearch) that match keyValue
	 * @param key a memento key, must not be <code>null</code>
	 * @param keyValue a value
	 * @param mementosToSearch, must not be <code>null</code>
	 * @return the memento that matches keyValue if such a memento could be found, null otherwise
	 */
	protected IMemento getMemento(String key, String keyValue,  IMemento[] mementosToSearch) {
		// keyValue must not be null, or equals throws. Mementos that lack the key return null and
		// simply do not match. The first match in array order wins.
		for (IMemento memento : mementosToSearch) {
			String value = memento.getString(key);
			if (keyValue.equals(value))
				return memento;
		}
		return null;
	}
	
	/**
	 * This helper implementation searches for a child in
	 * parentToSearch that matches the public id and type of
	 * the provided childToSearchFor.
	 * @param parentToSearch the parent memento to search
	 * for a child
	 * @param referenceMemento a reference that contains
	 * the type and id of the memento to find as attributes
	 * @param compareKey the key whose value has be used for comparion
	 * @param type the children of parentToSearch to consider
	 * @return <code>true</code> if a child matching the provided key-value pair 
	 * could be found, <code>false</code> otherwise.
	 */
	protected boolean isChildExisting(IMemento parentToSearch,
			IMemento referenceMemento, String type, String compareKey) {
		for (IMemento memento : parentToSearch.getChildren(type)) {
			// Throws a NullPointerException if the reference memento lacks compareKey; a child
			// that lacks it just does not match.
			if (referenceMemento.getString(compareKey).equals(memento.getString(compareKey))) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Returns a string based on the file referred to by filePath
	 * and pathContext with all internationalized strings being replaced
	 * by the right literal for the current locale. (see {@link #loadAllProperties(IProjectAreaUpdateContext)} 
	 * for a discussion of how properties for an internationalization bundle are
	 * retrieved). This method is recommended to be used when a subclass
	 * intends to add configuration data to the project area.
	 * @param filePath
	 * @param pathContext
	 * @return the XML configuration data with internationalized strings
	 * replaced by the right literal for this locale.
	 * @throws TeamRepositoryException
	 * @throws IllegalStateException if the context or the locale has not been initialized.
	 */
	protected String internalizeStrings(String filePath, String pathContext)
		throws IllegalStateException, TeamRepositoryException {
		
		// Both checks run before any file access, so a helper used without setContext fails with
		// IllegalStateException rather than NullPointerException.
		if (fContext == null) {
			throw new IllegalStateException(Messages.getClientString("AbstractProjectAreaUpdateHelper.CONTEXT_CANNOT_BE_NULL")); //$NON-NLS-1$
		}
		if (fContext.getLocale() == null) {
			throw new IllegalStateException(Messages.getClientString("AbstractProjectAreaUpdateHelper.LOCALE_CANNOT_BE_NULL")); //$NON-NLS-1$
		}
		URL fileURL = FileLocator.find(pathContext, new Path(filePath));

		if (fileURL == null) {
			throw new TeamRepositoryException(NLS.bind(Messages.getClientString("AbstractProjectAreaUpdateHelper.FILE_NOT_FOUND_MESSAGE"), filePath, pathContext)); //$NON-NLS-1$
		}
		
		try {
			// The template file is always decoded as UTF-8, whatever the platform default is.
			String fileString = createStringFromFile(fileURL, "UTF-8"); //$NON-NLS-1$
			// Loaded again on every call; there is no caching.
			Properties properties = loadAllProperties(getContext());
			return AbstractProcessDataInitializer.internalizeStrings(fileString, properties);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	/**
	 * Sentinel that InputStream.read returns at end of stream.
	 */
	private static final int EOF = -1;

	/* XML constants */
	private static final String XMLNS = "xmlns"; //$NON-NLS-1$
	private static final String SNIPPET = "snippet"; //$NON-NLS-1$
	
	/**
	 * Allows a subclass of the <code>AbstractProjectAreaUpdateHelper</code>
	 * to load a memento from an XML file which contains snippets
	 * identified by their XML namespace.
	 * This method can be used to retrieve a configuration data snippet referenced
	 * by a namespace when implementing {@link #addConfigurationData(IMemento)} or
	 * to retrieve a specification snippet when implementing {@link #updateSpecification(IMemento, String)}.
	 * Please note: This method may only be used in the subclass implementation.
	 * @param xmlnsSNS the namespace used as a unique identifier for the snippet.
	 * @param fileName the path for the bundle resource that should be loaded.
	 * @param bundleId the bundle the bundle resource resides in.
	 * @return the memento loaded from the specified bundle resource with the SNS
	 * matching the namespace
	 * @throws IllegalStateException if the locale has not been set in the context.
	 * @throws TeamRepositoryException if an unrecoverable exception occurred
	 */
	protected IMemento getSnippetMementoWithNamespace(String xmlnsSNS, String fileName, String bundleId)
		throws IllegalStateException, TeamRepositoryException {
		
		String internalizedString = internalizeStrings(fileName, bundleId);
		
		try {
			IMemento memento = XMLMemento.createReadRoot(new StringReader(internalizedString));
			// Only direct children named snippet are checked; the first one whose xmlns attribute
			// equals the requested namespace is returned.
			for (IMemento snippetMemento : memento.getChildren(SNIPPET)) {
				if (xmlnsSNS.equals(snippetMemento.getString(XMLNS))) {
					return snippetMemento;
				}
			}
		} catch (CoreException e) {
			// The CoreException is not passed on as a cause; only the namespace appears in the
			// message.
			throw new TeamRepositoryException(NLS.bind(Messages.getClientString("AbstractProjectAreaUpdateHelper.CORE_EXCEPTION_MESSAGE"), xmlnsSNS));  //$NON-NLS-1$
		}
		// Reached when parsing succeeded but no snippet matched, so a missing snippet is an error,
		// never a null return.
		throw new TeamRepositoryException(NLS.bind(Messages.getClientString("AbstractProjectAreaUpdateHelper.NO_SNIPPET_MESSAGE"), xmlnsSNS)); //$NON-NLS-1$
	}

	/**
	 * Helper method to retrieve all top-level mementos with the key set to the
	 * appropriate value. This method can be used when implementing {@link #addConfigurationData(IMemento)}
	 * to retrieve configuration data references that should be added the configuration data.
	 * @param key a key value
	 * @param value the value associated with the key
	 * @param fileName the path name for the resource containing the top-level mementos
	 * @param bundleId the ID of the bundle the resource is located in
	 * @return an array of top-level mementos with a key-value  match
	 * @throws TeamRepositoryException
	 */
	protected IMemento[] getTopLevelMementos(String key, String value, String fileName, String bundleId) throws TeamRepositoryException {
		ArrayList<IMemento> mementos = new ArrayList<IMemento>();
		
		String internalizedString = internalizeStrings(fileName, bundleId);
		
		try {
			IMemento memento = XMLMemento.createReadRoot(new StringReader(internalizedString));
			for (IMemento childMemento : memento.getChildren()) {
				// value must not be null. Unlike getSnippetMementoWithNamespace, no matches gives
				// an empty array rather than an exception.
				if (value.equals(childMemento.getString(key)))
					mementos.add(childMemento);				
			}
		} catch (CoreException e) {
			String[] nlsArgs = new String[] {key, value, fileName};
			throw new TeamRepositoryException(NLS.bind(Messages.getClientString("AbstractProjectAreaUpdateHelper.CORE_EXCEPTION_KEY_VALUE_MESSAGE"), nlsArgs));  //$NON-NLS-1$
		}
		
		return mementos.toArray(new IMemento[mementos.size()]);
	}
	
	protected Properties loadAllProperties(IProjectAreaUpdateContext context) throws IOException, TeamRepositoryException {
		// The default template.messages is read first; a locale-specific file then overrides it
		// key by key through putAll, so keys the localized file lacks keep their default text.
		URL defaultMessagesURL = FileLocator.find(context.getTemplateMessagesBundleId(), new Path(context.getTemplateMessagesDirectory() + "/template.messages")); //$NON-NLS-1$
		Properties properties = loadProperties(defaultMessagesURL); 

		String locale = context.getLocale();
		// A null or empty locale skips the localized lookup and uses the defaults only.
		if(locale != null && !locale.equals("")) { //$NON-NLS-1$
			URL localizedMessagesURL = findPropertiesFile(context);
			if (localizedMessagesURL != null) {
				Properties specificProperties = loadProperties(localizedMessagesURL);
				properties.putAll(specificProperties);
			}
		}
		return properties;
	}


	/**
	 * Search order: exact locale, then a file more specific than the locale, then ever shorter
	 * prefixes. For "de_DE" the exact name is template_de_DE.messages, and the prefix tried next
	 * is "de".
	 */
	protected URL findPropertiesFile(IProjectAreaUpdateContext context) {
		URL match = findExactMatch(context.getLocale(), context.getTemplateMessagesBundleId(), context.getTemplateMessagesDirectory());
		if(match == null) {
			match = findMoreSpecificMatch(context.getLocale(), context);
			if(match == null) {
				match = findLessSpecificMatch(context.getLocale(), context, false);
			}
			if(match == null) {
				// Second pass over the prefixes; this time each prefix also tries more specific
				// files. For "de_DE" that allows a file for a different "de" region to match.
				match = findLessSpecificMatch(context.getLocale(), context, true);
			}
		}
		return match;
	}

	private URL findLessSpecificMatch(String fromLocale, IProjectAreaUpdateContext context, boolean checkMore) {
		String bundleId = context.getTemplateMessagesBundleId();
		String dataDir = context.getTemplateMessagesDirectory();
		URL match = null;
		String locale = fromLocale;
		int k = locale.lastIndexOf('_');
		// Each step cuts the last underscore segment; the recursion stops when no underscore
		// remains past position 0, so "de" returns null.
		if(k > 0) {
			locale = locale.substring(0,k);
			match = findExactMatch(locale, bundleId, dataDir);
			if(match == null) {
				if(checkMore) {
					match = findMoreSpecificMatch(locale, context);
				}
				if(match == null) {
					match = findLessSpecificMatch(locale, context, checkMore);
				}
			}
		}
		return match;
	}

	private URL findMoreSpecificMatch(String locale, IProjectAreaUpdateContext context) {
		String templateMessagesDirectory = context.getTemplateMessagesDirectory();
		String bundleId = context.getTemplateMessagesBundleId();
		try {
			URL entry = FileLocator.find(bundleId, new Path(templateMessagesDirectory));

			entry = org.eclipse.core.runtime.FileLocator.resolve(entry);

			File dataDirectory = null;
			// Only a directory resolved to the file protocol can be listed; for any other protocol
			// this method returns null.
			if (entry.getProtocol().equals("file")) //$NON-NLS-1$
				dataDirectory = new File(entry.getFile()).getAbsoluteFile();

			if (dataDirectory == null)
				return null;

			FilenameFilter filter = new MoreSpecificTemplatePropertiesFilenameFilter(locale);
			File[] files = dataDirectory.listFiles(filter);
			// listFiles returns null if the path is not a readable directory. When several files
			// match, the first in listing order is used, and that order is not guaranteed.
			if (files.length > 0) {
				return files[0].toURI().toURL();
			}

		} catch (MalformedURLException e) {

			// URL failures are logged at INFO and treated as no match, so the lookup falls back to
			// less specific files.
			FoundationLog.log(new Status(IStatus.INFO, bundleId, Messages.getClientString("AbstractProjectAreaUpdateHelper.MALFORMED_URL_EXCEPTION_MESSAGE"), e)); //$NON-NLS-1$
						
		} catch (IOException e) {
			
			FoundationLog.log(new Status(IStatus.INFO, bundleId, Messages.getClientString("AbstractProjectAreaUpdateHelper.IO_EXCEPTION_MESSAGE"), e)); //$NON-NLS-1$
			
		}

		return null;
	}
	
	private URL findExactMatch(String locale, String bundleId, String templateMessagesDirectory) {
		return FileLocator.find(bundleId, new Path(templateMessagesDirectory + "/template_" + locale + ".messages")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected Properties loadProperties(URL propertiesFileURL) throws TeamRepositoryException, IOException {
		Properties properties = new Properties();

		String encoding = "UTF-8"; //$NON-NLS-1$
		
		String string = createStringFromFile(propertiesFileURL, encoding);

		BufferedReader reader = new BufferedReader(new StringReader(string));
		String line = reader.readLine();
		while (line != null) {
			// Lines starting with '#' and blank lines are skipped; '!' comments, line
			// continuations and escapes are not handled, unlike Properties.load.
			if (line.length() > 0 && line.charAt(0) != '#') {
				int pivot = line.indexOf('=');
				// Splits at the first '='. The line is skipped when '=' is the first character or
				// the last, so a key with an empty value is dropped. For "a = b", the key is "a"
				// and the value is "b".
				if (pivot > 0 && pivot < line.length() - 1) {
					String key = trimTrailingWhiteSpace(line.substring(0, pivot));
					String value = trimLeadingWhiteSpace(line.substring(pivot+1));
					if (key.length() > 0) {
						properties.setProperty(key, value);
					}
				}
			}
			line = reader.readLine();
		}
		return properties;
	}
	
	/**
	 * Reads the contents of the provided file and returns a string representation
	 * of the file's contents
	 * @param fileURL the file whose contents should be returned
	 * @return the contents of the provided file
	 * @throws TeamRepositoryException if en error occurs while accessing the file
	 */
	private static String createStringFromFile(URL fileURL, String encoding) throws TeamRepositoryException {
		InputStream inputStream = null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			inputStream = fileURL.openStream();
			// Reads one byte at a time into memory, and decodes only after the whole stream is
			// read so that multi-byte characters are not split.
			int inByte = inputStream.read();
			while (inByte != EOF) {
				outputStream.write(inByte);
				inByte = inputStream.read();
			}
			outputStream.flush();		
			return outputStream.toString(encoding);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {}
			}
			try {
				outputStream.close();
			} catch (IOException e) {}
		}
	}
	
	private static String trimTrailingWhiteSpace(String string) {
		char[] chars = string.toCharArray();
		if (chars.length > 0) {
			int i;
			// Trims only the space character; tabs and other whitespace stay in the key.
			for (i = string.length()-1; i >= 0 && chars[i] == ' '; i--)
				;
			return string.substring(0, i + 1);
		} else {
			return string;
		}
	}
	
	private static String trimLeadingWhiteSpace(String string) {
		char[] chars = string.toCharArray();
		if (chars.length > 0) {
			int i;
			// Leading spaces only. A value made only of spaces gives i equal to the length and so
			// an empty string.
			for (i = 0; i <= string.length()-1 && chars[i] == ' '; i++)
				;
			return string.substring(i, string.length());
		} else {
			return string;
		}
	}
	
	private IProjectAreaUpdateContext fContext;
	
	/**
	 * Sets the context used by this helper
	 * @param context the project area update context
	 */
	public void setContext(IProjectAreaUpdateContext context) {
		fContext = context;
	}
	
	/**
	 * @return the project area update context that was set using {@link #setContext(IProjectAreaUpdateContext)}
	 */
	protected IProjectAreaUpdateContext getContext() {
		return fContext;
	}

	/**
	 * Helper method to read a file from the provided bundle and stores its content as
	 *  <code>IContent</code> in an <code>IProcessAttachment</code>. The subclass
	 *  can then return this attachment in {@link #getAttachmentsToAdd()}
	 * @param fileName the path name for the attachment to read the content from
	 * @param bundleId the id of the bundle to read the resource from
	 * @return a process attachment with the provided path name and content
	 * @throws TeamRepositoryException if an unrecoverable error occurs
	 */
	protected IProcessAttachment createAttachment(String fileName, String bundleId, String attachmentPath) throws TeamRepositoryException {
		IContent content = createContentFromFile(fileName, bundleId);
		// The attachment gets attachmentPath, not fileName; fileName is used only to find the
		// resource in the bundle.
		IProcessAttachment attachment = (IProcessAttachment) IProcessAttachment.ITEM_TYPE.createItem();
		attachment.setPath(attachmentPath);
		attachment.setContent(content);
		return attachment;
	}
	
	private IContent createContentFromFile(String filename, String bundleSymbolicName) throws TeamRepositoryException {
		String contentType = "application/unknown"; //$NON-NLS-1$
		LineDelimiter lineDelimiter = LineDelimiter.LINE_DELIMITER_NONE; 
		IContent content = null;
		URL contentURL = FileLocator.find(bundleSymbolicName, new Path(filename));
		if (contentURL == null) {
			Object[] nlsArgs = new Object[] { filename, bundleSymbolicName };
			throw new TeamRepositoryException(NLS.bind(Messages.getClientString("AbstractProjectAreaUpdateHelper.FILE_NOT_FOUND"), nlsArgs));  //$NON-NLS-1$
		}
		try {
			InputStream initialStream = contentURL.openStream();
			// First pass: reads the whole file to get its hash and size, which storeContent3 needs
			// before the stream is stored.
			HashComputingInputStream contentHasher = new HashComputingInputStream(initialStream);
			try {
				// Read all bytes of file stream
				while (contentHasher.read() != -1) {}

			} finally {
				// Closes the underlying stream; the wrapping hasher is not closed on its own.
				initialStream.close();
			}
			// Now re-created the stream and try to save it as a content
			InputStream contentStream = contentURL.openStream();
			try {
				// The file is opened a second time because the first stream was used up by
				// hashing. The stored bytes must match the hashed ones, so the resource must not
				// change between the two reads.
				content = getContext().getServiceContext().getContentService().storeContent3(
						contentType, null, lineDelimiter, contentStream, contentHasher.getContentSize(), null, new HashCode(contentHasher.getHash()));
			} finally {
				contentStream.close();
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
		return content;
	}
	
	

}
