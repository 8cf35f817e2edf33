/*
 * Handles process definition imports on the server: it saves imported process items, turns files
 * on disk into stored repository content, lists the extensions contributed for process data
 * providers and reports whether JTS mode is on. The three services are passed to the constructor
 * and kept for the object's lifetime. Text files are stored as UTF-8 plain text. Binary files are
 * stored with their byte count and hash. The server description service may be null.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.internal.common.util.IConfigurationDataType;
import com.ibm.team.process.internal.common.util.IInstanceContent;
import com.ibm.team.process.internal.common.util.ProcessDefinitionImportUtil;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

public class ProcessDefinitionImportContext implements ProcessDefinitionImportUtil.IDefinitionImportContext
{

    private IProcessServerService fProcessService;

    private IContentService fContentService;
    
    private IServerDescriptionService fServerDescriptionService;

    public ProcessDefinitionImportContext(IProcessServerService processService, IContentService contentService, IServerDescriptionService serverDescriptionService)
    {
        fProcessService = processService;
        fContentService = contentService;
        fServerDescriptionService = serverDescriptionService;
    }

    public IProcessItem[] saveProcessItems(IProcessItem[] items, IProgressMonitor monitor) throws TeamRepositoryException
    {
        // The process service saves every item in one import call. The client items it returns are
        // copied into a new IProcessItem array, and System.arraycopy throws ArrayStoreException if
        // any returned item is not an IProcessItem.
        IItem[] savedItems = fProcessService.saveProcessDefinitionImport(items).getClientItems();
        IProcessItem[] savedProcessItems = new IProcessItem[savedItems.length];
        System.arraycopy(savedItems, 0, savedProcessItems, 0, savedItems.length);
        return savedProcessItems;
    }

    public IContent createTextContentFromFile(File baseDir, String fileName, IProgressMonitor monitor) throws TeamRepositoryException
    {
        // fileName is resolved relative to baseDir. A missing file returns null instead of
        // throwing, so callers must allow for null content.
        File file = new File(baseDir, fileName);
        if (!file.exists())
            return null;
        try
        {
            StringBuffer textBuffer = new StringBuffer();
            // Bytes are decoded as UTF-8 whatever the platform default is. The finally block
            // closes the reader even when a read fails.
            InputStreamReader textInput = new InputStreamReader(new FileInputStream(file), "UTF-8"); //$NON-NLS-1$
            try
            {
                char[] buffer = new char[512];
                for (int bytesRead = textInput.read(buffer); bytesRead != -1; bytesRead = textInput.read(buffer))
                {
                    textBuffer.append(buffer, 0, bytesRead);
                }
            }
            finally
            {
                textInput.close();
            }
            return fContentService.storeText("text/plain", textBuffer.toString(), null); //$NON-NLS-1$
        }
        catch (IOException e)
        {
            // Read and close failures are wrapped, so callers only ever see
            // TeamRepositoryException from this method.
            throw new TeamRepositoryException(e);
        }
    }

    public IContent createBinaryContentFromFile(File file, IProgressMonitor monitor) throws TeamRepositoryException, IOException
    {
        if (!file.exists())
            return null;

        FileInputStream contentInputStream = new FileInputStream(file);
        try
        {
            // The file is opened three times: here only to count its bytes, then to compute its
            // hash, then as the stream passed to storeContent3, which takes the length and hash as
            // arguments. Example: a 1300-byte file is read as 512, 512 and 276 bytes, so
            // totalBytesRead is 1300.
            int bytesRead, totalBytesRead = 0;
            // Count bytes
            byte[] buffer = new byte[512];
            bytesRead = contentInputStream.read(buffer);
            while (bytesRead != -1)
            {
                totalBytesRead += bytesRead;
                // Discard bytes
                bytesRead = contentInputStream.read(buffer);
            }
            // This stream is closed explicitly because the variable is reassigned below. The
            // finally block then closes the stream that was passed to storeContent3.
            contentInputStream.close();

            HashCode hashCode = HashCode.createHashCode(new FileInputStream(file));
            contentInputStream = new FileInputStream(file);
            return fContentService.storeContent3("application/unknown", null, LineDelimiter.LINE_DELIMITER_NONE, contentInputStream, totalBytesRead, null, hashCode); //$NON-NLS-1$
        }
        finally
        {
            if (contentInputStream != null)
                contentInputStream.close();
        }
    }

    public IExtension[] getComponentExtensions()
    {
        // Returns the extensions contributed to the process data providers extension point, looked
        // up in the platform registry.
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint extensionPoint = registry.getExtensionPoint("com.ibm.team.process.common.processDataProviders"); //$NON-NLS-1$
        return extensionPoint.getExtensions();
    }

    public IConfigurationDataType[] getConfigurationDataTypes() throws TeamRepositoryException
    {
        return null;
    }

    public String createConfigurationDataInstance(String factoryUrl, IInstanceContent instanceContent, long contentLength, IProgressMonitor monitor) throws TeamRepositoryException
    {
        return null;
    }

    @Override
    public boolean isJTSModeEnabled() throws TeamRepositoryException
    {
        // The constructor accepts a null server description service, and in that case JTS mode is
        // reported as disabled.
        if (fServerDescriptionService != null)
        {
            return ApplicationVisibilityUtil.isJTSModeEnabled(fServerDescriptionService);
        }
        return false;
    }
}
