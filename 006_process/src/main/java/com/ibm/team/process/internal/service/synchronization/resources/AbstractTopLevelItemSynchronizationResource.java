/*
 * Base for resources that serve one top-level process item over GET, HEAD, POST and PUT. GET and
 * HEAD take the type name and UUID from the first two URI segments, fetch the item, and return its
 * state id as the ETag, or 404 when the item is missing. POST and PUT read a multipart body. The
 * part whose field name starts with the process-item prefix fills a representation from
 * createEmptyRepresentation. Each other part is copied to a temp file, stored as repository
 * content and keyed by its field name. Subclasses turn the representation and that map into items
 * through doProcessItemPart, and saveItems stores them in a transaction, reporting the ETag and
 * Location of the first client item. All content is therefore stored before doProcessItemPart
 * runs.
 */
package com.ibm.team.process.internal.service.synchronization.resources;

import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.synchronization.SynchronizationConstants.Method;
import com.ibm.team.process.internal.service.synchronization.utils.SynchronizationUtils;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.w3c.dom.Document;

abstract public class AbstractTopLevelItemSynchronizationResource extends
                AbstractSynchronizationResource {
    /**
     * Name prefix for the temporary files that hold uploaded content parts.
     */
    private static final String CONTENT_TEMP_FILE_PREFIX = "processSyncronizationContent_";

    public void get(String relativeUri, HttpServletRequest request,
            HttpServletResponse response, IRestServiceContext context)
            throws TeamRepositoryException {
        
        String[] segments = relativeUri.split("/");
        // Unlike delete, which reads the last two segments, GET reads the first two:
        // "typeName/uuid". Any later segments reach doGet through the segments array.
        String processItemUUID = segments[1];
        String itemTypeName = segments[0];

        try {
        	IProcessItem processItem = getProcessItem(itemTypeName, processItemUUID, context);
        
            // The ETag below comes from the same fetched item that doGet renders, so the header
            // and the body describe one state.
            AbstractRepresentation representation = doGet(segments, processItem, request, response, context);
            // The ETag and status must be set before the body is written, since writing the body
            // can commit the headers.
            setETag(response, processItem.getStateId().getUuidValue());
            response.setStatus(HttpServletResponse.SC_OK);

            writeXmlResponse(response, representation
                            .toXmlString(), representation.getContentType());
        } catch (ItemNotFoundException e) {
            // An ItemNotFoundException from the fetch or from doGet gives an empty 404.
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    protected abstract AbstractRepresentation doGet(String[] segments,
            IProcessItem processItem, HttpServletRequest request,
            HttpServletResponse response, IServiceContext context)
            throws TeamRepositoryException;

    protected abstract AbstractRepresentation createEmptyRepresentation();

    protected abstract IProcessItem[] doProcessItemPart(Method method,
                    AbstractRepresentation representation,
                    HttpServletRequest request, HttpServletResponse response,
                    IServiceContext context,
                    HashMap<String, IContent> partToContentMap)
                    throws TeamRepositoryException;

    public void post(String relativeUri, HttpServletRequest request,
            HttpServletResponse response, IServiceContext context)
            throws TeamRepositoryException {

        // Starts empty and is filled only if mapContentParts meets a process-item part. Without
        // such a part it reaches doProcessItemPart still empty.
        AbstractRepresentation representation = createEmptyRepresentation();

        HashMap<String, IContent> partToContentMap = mapContentParts(request,
                        context, representation);

        IProcessItem[] itemsToSave = doProcessItemPart(Method.POST,
                        representation, request, response, context,
                        partToContentMap);

        // POST and PUT differ only in the Method value handed to doProcessItemPart and saveItems.
        saveItems(Method.POST, request, response, context, itemsToSave);
    }

    public void put(String relativeUri, HttpServletRequest request,
            HttpServletResponse response, IServiceContext context)
            throws TeamRepositoryException {

        AbstractRepresentation representation = createEmptyRepresentation();

        HashMap<String, IContent> partToContentMap = mapContentParts(request,
                        context, representation);

        IProcessItem[] itemsToSave = doProcessItemPart(Method.PUT, representation,
                        request, response, context, partToContentMap);

        saveItems(Method.PUT, request, response, context, itemsToSave);
    }

    public void head(String relativeUri, HttpServletRequest request,
    		HttpServletResponse response, IServiceContext context)
    		throws TeamRepositoryException 
    {
        String[] segments = relativeUri.split("/");
        String processItemUUID = segments[1];
        String itemTypeName = segments[0];

        try {
        	IProcessItem processItem = getProcessItem(itemTypeName, processItemUUID, context);
            // HEAD sends the same ETag and status as GET but writes no body.
            setETag(response, processItem.getStateId().getUuidValue());
            response.setStatus(HttpServletResponse.SC_OK);

			// There is no data to return...
            finalizeResponse(response); 
        } catch (ItemNotFoundException e) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }    	
    }
    
    private void saveItems(final Method method, final HttpServletRequest request,
			final HttpServletResponse response, final IServiceContext context,
			final IProcessItem[] itemsToSave) throws ProcessDataValidationException, TeamRepositoryException
	{
        // The save and the ETag and Location headers are all set inside the transaction runnable,
        // so the headers reflect the item as saved.
        context.runInTransaction(false, new ITransactionRunnable() { 
            public Object run() throws TeamRepositoryException {
                boolean forceOverride = false;
                // Parsed like the recursively parameter in delete: the default is false, and only
                // "true" in any case enables the override passed to the save.
                String forceOverrideParam = request.getParameter("forceOverride");
                if(forceOverrideParam!=null) {
                	forceOverride = Boolean.parseBoolean(forceOverrideParam);
                }
                
                IItemsResponse itemsResponse = null;
                IProcessService processService = (IProcessService) context.getPeerService(IProcessService.class);        
                itemsResponse = processService.saveProcessItemsWithOverride(itemsToSave, forceOverride);

            	// The first client item in the save result is taken as the top-level item. Its new
            	// state id becomes the ETag, and its URL becomes the Location.
            	IItem topLevelItem = itemsResponse.getFirstClientItem();
        		setETag(response, topLevelItem);
                setLocation(response, getLocation(topLevelItem, context));
                
                response.setStatus(HttpServletResponse.SC_OK); 
            	return null;
            }
        });
        
        try {
        	// The flush happens after the transaction returns, committing the status and headers
        	// set inside it.
        	response.flushBuffer();
        } catch (IOException e) {
	        throw new TeamRepositoryException(e);
        }
	}

    private String getLocation(IItem item, IServiceContext context)
                    throws TeamRepositoryException {
        // The Location URL is built from the repository URL, the saved item and the peer item
        // service.
        return SynchronizationUtils.createURL(context.getTeamRepositoryURL(),
                        (IProcessItem) item,
                        (IRepositoryItemService) context
                                        .getPeerService(IRepositoryItemService.class));
    }
   
    private IContent saveContent(InputStream in, String contentType,
                    IServiceContext context) throws IOException,
                    TeamRepositoryException {

        // The upload is buffered to disk so the same bytes can be read twice, once to hash them
        // and once to store them.
        File tempFile = saveContentToTempFile(in, context);

        if (tempFile == null)
            return null;
        else {
            IContent ret;
            try {
                ret = saveTempFileContent(tempFile, contentType, context);
            } finally {
                // The temp file is deleted whether storing succeeds or throws. deleteOnExit, set
                // at creation, covers the case where this delete does not happen.
                tempFile.delete();
            }
            return ret;
        }
    }

    private void setLocation(HttpServletResponse response, String location) {
        response.setHeader("Location", location);
    }

    private HashMap<String, IContent> mapContentParts(
                    HttpServletRequest request, IServiceContext context,
                    AbstractRepresentation representation)
                    throws TeamRepositoryException {
        HashMap<String, IContent> partToContentMap = new HashMap<String, IContent>();

        // the process item part fills the representation; every other part is stored as content
        ServletFileUpload upload = new ServletFileUpload();
        try {
            // This streaming commons-fileupload API delivers parts in arrival order, and each
            // part's stream is readable only until next() is called. Each content part is
            // therefore stored before the loop advances.
            FileItemIterator iter = upload.getItemIterator(request);
            while (iter.hasNext()) {
                FileItemStream item = iter.next();

                String name = item.getFieldName();
                // This is a prefix match, so any field name starting with the constant counts. A
                // second such part calls fromXml again on the same representation.
                if (name
                        .startsWith("com.ibm.process.synchronization.process.item.part.name")) {

                    Document document = getXmlDocument(item.openStream());
                    representation.fromXml(document.getDocumentElement());
                } else {
                    InputStream contentInputStream = item.openStream();
                    try {
                        // Keyed by field name, so a later part with a duplicate name replaces the
                        // earlier entry in the map.
                        partToContentMap
                                .put(
                                        name,
                                        saveContent(contentInputStream,
                                                item.getContentType(),
                                                context));
                    } finally {
                        contentInputStream.close();
                    }
                }
            }

        } catch (FileUploadException e) {
            // Parsing and I/O failures of the multipart body are both wrapped in the repository
            // exception type.
            throw new TeamRepositoryException(e);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }

        return partToContentMap;
    }

    private void setETag(HttpServletResponse response, IItem item) {
        // The ETag is the saved item's state id, the same value GET and HEAD report for that
        // state.
        response.setHeader("ETag", item.getStateId().getUuidValue());
    }

    private File saveContentToTempFile(InputStream in, IServiceContext context)
                    throws IOException {
        File tempDir = new File(((IContentService) context
                        .getPeerService(IContentService.class))
                        .getTemporaryDirectoryPath());
        // The file is created in the content service's temporary directory. A null suffix makes
        // Java use ".tmp".
        File tempFile = File.createTempFile(CONTENT_TEMP_FILE_PREFIX, null,
                        tempDir);
        tempFile.deleteOnExit();

        FileOutputStream out = new FileOutputStream(tempFile);

        try {
            // Copies the stream in 5120-byte chunks until a read returns no bytes.
            byte[] buf = new byte[5 * 1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
        }
        return tempFile;
    }

    private IContent saveTempFileContent(File tempFile, String contentType,
                    IServiceContext context) throws IOException,
                    TeamRepositoryException {
        IContent content;
        HashCode contentHashCode;
        // First pass over the file: the content hash is computed before the file is reopened to
        // store the bytes.
        InputStream hashStream = new FileInputStream(tempFile);
        try {
            contentHashCode = HashCode.createHashCode(hashStream);
        } finally {
            hashStream.close();
        }

        InputStream tempInputStream = new FileInputStream(tempFile);
        // The media type and encoding are both derived from the part's Content-Type. The stored
        // length is the temp file's size, and the hash computed above goes with the stream.
        content = ((IContentService) context
                        .getPeerService(IContentService.class)).storeContent3(
                        SynchronizationUtils.getMediaType(contentType),
                        ServerHttpUtil.getContentEncoding(contentType),
                        LineDelimiter.LINE_DELIMITER_NONE, tempInputStream,
                        tempFile.length(), null, contentHashCode);
        return content;
    }
	
	/**
	 * This overload is used by GET and HEAD, which already hold the state id as a string.
	 */
	private void setETag(HttpServletResponse response, String eTag) {
		response.setHeader("ETag", eTag);
	}
}
