/*
 * Serves process definition archives over HTTP, both exporting them as zip downloads and importing
 * them from uploaded zip files. GET requests poll upload or export progress, export a definition
 * or a project area's process into a temporary archive that is streamed back, or cancel an export.
 * POST requests either cache template info for a later project export, or receive a multipart
 * upload that is written to a temp zip, unzipped, checked for a clashing process id and imported.
 * A POST can also resume an earlier conflicting upload from files kept on disk or in the storage
 * area. State shared between requests lives in four distributed string-keyed maps created in
 * activate: upload byte counts, upload sizes, template info by export key, and export status by
 * export key. Import and error replies are JSON wrapped in textarea tags.
 */
package com.ibm.team.process.internal.service.web;

import com.ibm.team.jfs.app.distributed.IntegerValueSerializer;
import com.ibm.team.jfs.app.distributed.StringValueSerializer;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.util.ProcessDefinitionUtil;
import com.ibm.team.process.internal.service.ProcessDefinitionExportHelper;
import com.ibm.team.process.internal.service.ProcessDefinitionImportHelper;
import com.ibm.team.process.internal.service.ProcessDefinitionImportStorageAreaCleanupTask;
import com.ibm.team.process.internal.service.ProcessDefinitionImportTempFilesCleanupTask;
import com.ibm.team.process.internal.service.ProcessDefinitionServerExportUtil;
import com.ibm.team.process.internal.service.ProcessDefinitionServerImportUtil;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;

/**
 * Acts as both the raw HTTP service and the IServiceContext handed to the import and export
 * helpers, which reach other services through getPeerService and the repository URL through
 * getTeamRepositoryURL.
 */
public class ProcessDefinitionFileService extends TeamRawService implements IProcessDefinitionFileService, IServiceContext{
    
    private static final String UPLOAD_ID = "uploadId"; //$NON-NLS-1$
    private static final String UPLOAD_KEY = "uploadKey"; //$NON-NLS-1$
    private static final String EXPORT_KEY = "exportKey"; //$NON-NLS-1$
    private static final String ITEM_ID = "itemId"; //$NON-NLS-1$
    private static final String JSON_KEY = "key"; //$NON-NLS-1$
    private static final String JSON_PROCESS_ID = "processId"; //$NON-NLS-1$
    private static final String JSON_NAME = "name"; //$NON-NLS-1$
    private static final String JSON_STATUS = "status"; //$NON-NLS-1$
    private static final String JSON_MESSAGE = "message"; //$NON-NLS-1$
    private static final String TEXT_HTML = "text/html"; //$NON-NLS-1$
    private static final String TEXT_AREA = "<textarea>"; //$NON-NLS-1$
    private static final String ETEXT_AREA = "</textarea>"; //$NON-NLS-1$
    private static final String CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$
    /**
     * Temp artifacts for one upload share this prefix plus the upload id: the archive adds ".zip"
     * and the extraction directory is the same name without it, so handlePostZip,
     * handlePostProcessId, validateProcessId and cleanUpCachedTemplateFiles all locate the same
     * files from the uploadId parameter alone.
     */
    private static final String TEMP_UPLOAD = "com.ibm.team.process.upload-"; //$NON-NLS-1$
    private static final String ZIP_SUFFIX = ".zip"; //$NON-NLS-1$
    /**
     * Entries are created by perform_POST for a new upload, advanced by uploadFile, and removed
     * either by checkUploadProgress once the count equals the size or by uploadFile on failure.
     */
    protected IDistributedOperationService.IDistributedMap<String, Integer> fUploadedByteCounts; // upload id -> # bytes uploaded
    protected IDistributedOperationService.IDistributedMap<String, Integer> fUploadSize;// upload id -> size
    /**
     * Written only by the isFromProject POST with putIfAbsent; read and removed by
     * exportProcessDefinitionFromProject, and cleared again by clearExportCache.
     */
    protected IDistributedOperationService.IDistributedMap<String, String> fUploadTemplateInfo;// export key -> template info -> name, id, summary
    /**
     * A JVM-local monitor, so it serializes clearExportCache callers only within this process, not
     * across other holders of the distributed map.
     */
    private static Object fgExportlock = new Object();

    private IDistributedOperationService fDistributedService;
    
    /**
     * Obtains the distributed maps by names built from the fully qualified class name plus a fixed
     * suffix; every request handler dereferences these fields, so requests work only after
     * activation has succeeded.
     */
    @Override
    protected void activate() {
        super.activate();         
        fDistributedService= getService(IDistributedOperationService.class);
        try {
            fUploadedByteCounts= (fDistributedService.getStringKeyedMap(ProcessDefinitionFileService.class.getName() + ".uploadedbytecounts",
            		new IntegerValueSerializer())); //$NON-NLS-1$
            fUploadTemplateInfo= (fDistributedService.getStringKeyedMap(ProcessDefinitionFileService.class.getName() + ".fUploadTemplateInfo",
            		new StringValueSerializer())); //$NON-NLS-1$
            fUploadSize= (fDistributedService.getStringKeyedMap(ProcessDefinitionFileService.class.getName() + ".uploadsize",
            		new IntegerValueSerializer())); //$NON-NLS-1$
            fExportPreparationStatus= (fDistributedService.getStringKeyedMap(ProcessDefinitionFileService.class.getName() + ".isexportpreparationcompleted",
            		new StringValueSerializer())); //$NON-NLS-1$
        } catch (TeamRepositoryException e) {
            // activate declares no checked exceptions, so a failure to obtain any map aborts
            // activation with an unchecked wrapper.
            throw new RuntimeException(e);
        }
    }

    /**
     * Handles all the different GET requests. Requests can be of the following
     * type 
     * 1) Checking the export preparation progress
     * 2) Checking the upload progress
     * 3) Exporting a process definition
     * 4) Exporting a process definition from a project area
     * 5) Cancelling an export
     */
    public void perform_GET(String uri, HttpServletRequest req, HttpServletResponse resp) throws IOException {

        // The two polling URIs are matched exactly before any splitting, so neither can be
        // mistaken for an item export.
        if (uri.equals("checkUploadProgress")) { //$NON-NLS-1$
            checkUploadProgress(req, resp);
        } else if (uri.equals("checkExportPreparationProgress")) { //$NON-NLS-1$
			checkExportPreparationProgress(req, resp);
		} else {
            // A URI with no slash is an export request and "x/cancelExport" is a cancel request;
            // an empty URI also splits into one segment and goes down the export path. Any other
            // shape, or a second segment other than cancelExport, falls through and leaves the
            // response untouched.
            String[] segements = uri.split("/"); //$NON-NLS-1$
            
            // parseBoolean gives false for a missing parameter, so a plain definition export is
            // the default.
            boolean isFromProject = Boolean.parseBoolean(req.getParameter("isFromProject")); //$NON-NLS-1$
           	if (segements.length == 1) {
				// The validator has already sent a 400 error, so the handler only needs to stop
				// here.
				if (!isValidExportTemplateRequest(req, resp))
					return;
				if (!isFromProject) {
					exportProcessDefinition(uri, req, resp);
				}
				else{
					exportProcessDefinitionFromProject(uri, req, resp);
				}
            } else if(segements.length == 2) {
                if ( segements[1].equals("cancelExport")) { //$NON-NLS-1$
                	cancelExport(req, resp);
                }
            }
        }
    }

	/**
	 * Checks only that exportKey and itemId are present; a malformed itemId passes here and is
	 * rejected later by the export methods with a JSON 400. Unlike the JSON replies, these
	 * rejections go through sendError.
	 */
	protected boolean isValidExportTemplateRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		
		String exportKey = req.getParameter(EXPORT_KEY);
		if (exportKey == null) 
		{
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, Messages.getServerString("ProcessDefinitionFileService.21")); //$NON-NLS-1$
			return false;
			
		}
		
		String itemId = req.getParameter(ITEM_ID);
		if (itemId == null) 
		{
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, Messages.getServerString("ProcessDefinitionFileService.22")); //$NON-NLS-1$
			return false;
			
		}
		return true;
	}

    /**
     * Answers with plain application/json of the form {uploadedBytes, size}, without the textarea
     * wrapper used for import replies.
     */
    public void checkUploadProgress(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        String uploadId = req.getParameter(UPLOAD_ID);
        JSONObject json = new JSONObject();
        // A missing uploadId still gets a JSON body, carrying only the message, with status 400.
        if (uploadId == null) {
            json.put(JSON_MESSAGE, Messages.getServerString("ProcessDefinitionFileService.19")); //$NON-NLS-1$
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        } else {
            try {
                // No entry means the upload was never tracked, has failed, or was already reported
                // complete; the reply is then 404 with the empty object "{}".
                if (fUploadedByteCounts.get(uploadId) != null) {
                    resp.setStatus(HttpServletResponse.SC_OK);
                    int uploadedBytes = fUploadedByteCounts.get(uploadId);
                    int size = fUploadSize.get(uploadId);
                    json.put("uploadedBytes", uploadedBytes); //$NON-NLS-1$
                    json.put("size", size); //$NON-NLS-1$
                    // The poll that first sees completion also deletes both entries, so with size
                    // 5000 and 5000 bytes counted this reply reports 5000/5000 and the next poll
                    // for that id gets 404.
                    if (uploadedBytes == size) {
                    	fUploadedByteCounts.remove(uploadId);
                    	fUploadSize.remove(uploadId);
                    }
                }
                else {
                    resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                }
            }catch (TeamRepositoryException e) {
                // On a map failure the textarea-wrapped 500 is written and the method returns
                // before the JSON content type is set.
                writeException(resp, e.getMessage());
                return;
            }
        }
        resp.setContentType("application/json"); //$NON-NLS-1$
        resp.getWriter().write(json.toString());
    }

	/**
	 * Exports one process definition: marks the export key in progress, fetches the full
	 * definition, builds an archive through ProcessDefinitionServerExportUtil, then hands the file
	 * to writeReponseAndCleanup for streaming, status update and deletion.
	 */
	public void exportProcessDefinition(String uri, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String itemIdParam = req.getParameter(ITEM_ID);
		UUID itemId;
		try {
			itemId = UUID.valueOf(itemIdParam);
		} catch (IllegalArgumentException e1) {
			// A malformed itemId is answered with a JSON 400 before any export status is touched.
			writeResponse(resp, Messages.getServerString("ProcessDefinitionFileService.0"), HttpServletResponse.SC_BAD_REQUEST); //$NON-NLS-1$
			return;
		}
		File tempArchive = null;
		String exportKey = req.getParameter(EXPORT_KEY);

		try {
			// Replaces the status currently stored for the key with inprogress, which
			// checkExportPreparationProgress reports and cancelExport can later switch to
			// cancelled.
			fExportPreparationStatus.replace(
					exportKey, fExportPreparationStatus.get(exportKey), EXPORT_PREPARATION_STATUS_INPROGRESS);

			IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			IProcessDefinition definition = (IProcessDefinition) itemService.fetchItem(
					IProcessDefinition.ITEM_TYPE.createItemHandle(itemId, null), IRepositoryItemService.COMPLETE);
			ProcessDefinitionServerExportUtil.IDefinitionExportHelper exportHelper = createExportHelper(exportKey, itemId,
					req, resp);
			ProcessDefinitionServerExportUtil exporter = new ProcessDefinitionServerExportUtil(
					definition, exportHelper);
			tempArchive = exporter.exportProcessContainerToArchive();
		} catch (TeamRepositoryException e) {
			writeException(resp, e.getMessage());
			return;
		}
		writeReponseAndCleanup(exportKey, tempArchive, resp);
	}
 
	/**
	 * Same flow as exportProcessDefinition, but itemId names a project area, and the archive is
	 * labelled with template name, id and summary that an earlier isFromProject POST cached under
	 * the same export key.
	 */
	public void exportProcessDefinitionFromProject(String uri, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String projectAreaId = req.getParameter(ITEM_ID);
		UUID itemId;
		try {
			itemId = UUID.valueOf(projectAreaId);
		} catch (IllegalArgumentException e1) {
			writeResponse(resp, Messages.getServerString("ProcessDefinitionFileService.0"), HttpServletResponse.SC_BAD_REQUEST); //$NON-NLS-1$
			return;
		}
		File tempArchive = null;
		String exportKey = req.getParameter(EXPORT_KEY);

		try {
			fExportPreparationStatus.replace(
					exportKey, fExportPreparationStatus.get(exportKey), EXPORT_PREPARATION_STATUS_INPROGRESS);

			IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			IProjectArea projectArea = (IProjectArea) itemService.fetchItem(
					IProjectArea.ITEM_TYPE.createItemHandle(itemId, null), IRepositoryItemService.COMPLETE);
			ProcessDefinitionServerExportUtil.IDefinitionExportHelper exportHelper = createExportHelper(exportKey, itemId,
					req, resp);
			ProcessDefinitionServerExportUtil exporter = new ProcessDefinitionServerExportUtil(
					projectArea, exportHelper);
	        // The cached template info is consumed: it is removed right after reading, so it
	        // serves exactly one export for this key.
	        String data = fUploadTemplateInfo.get(exportKey);		
	        fUploadTemplateInfo.remove(exportKey);
	        
	        JSONObject obj = JSONObject.parse(new StringReader(data));

	        String templateName = (String) obj.get(JSON_NAME);
	        String templateId = (String) obj.get("id"); //$NON-NLS-1$
	        String templateSummary = (String) obj.get("summary"); //$NON-NLS-1$
	        // Only the summary is optional and defaults to an empty string; name and id are taken
	        // from the cached JSON as they are.
	        if (templateSummary == null) {
	        	templateSummary = ""; //$NON-NLS-1$
	        }
	        
            // reject the export if name, id or summary is 250 bytes or more
            if (templateName.getBytes("UTF-8").length >= 250 || templateId.getBytes("UTF-8").length >= 250 || templateSummary.getBytes("UTF-8").length >= 250) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
                // This rejection also returns before writeReponseAndCleanup, so no archive has
                // been produced yet.
                writeException(resp, Messages.getServerString("ProcessDefinitionFileService.20")); //$NON-NLS-1$
                return;
            }			
			tempArchive = exporter.exportProcessContainerToArchive(templateName, templateId, templateSummary);
		} catch (TeamRepositoryException e) {
			writeException(resp, e.getMessage());
			return;
		}
		writeReponseAndCleanup(exportKey, tempArchive, resp);
	}
	/**
	 * Finishes an export: clears the template cache, honours a cancellation, marks the key
	 * completed, streams the archive as application/octet-stream, and in its finally block turns a
	 * status still marked inprogress into error and deletes the temporary archive.
	 */
	private void writeReponseAndCleanup(String exportKey, File tempArchive, HttpServletResponse resp) throws IOException{
		try {			
	        if (exportKey != null) {
	        	clearExportCache(exportKey);
	        }
			// A status of cancelled means cancelExport ran during the export; the entry is dropped
			// and nothing is written, leaving the client to handle the cancellation, while the
			// finally block still deletes the archive.
			String status = fExportPreparationStatus.get(exportKey);
			if(status!=null && status.equals(EXPORT_PREPARATION_STATUS_CANCELLED)){
				fExportPreparationStatus.remove(exportKey);
				return;
			}
			// Completion is recorded before the bytes are sent, so a failure while streaming
			// leaves the status at completed; only failures before this point are turned into
			// error by the finally block.
			fExportPreparationStatus.replace(
					exportKey, status, EXPORT_PREPARATION_STATUS_COMPLETED);
			resp.setStatus(HttpServletResponse.SC_OK);
			resp.setContentType("application/octet-stream"); //$NON-NLS-1$
			resp.setContentLength((int)tempArchive.length());
			ServletOutputStream ostream = resp.getOutputStream();
			BufferedInputStream istream = new BufferedInputStream(new FileInputStream(tempArchive));
			try {
				// Copies the file to the servlet stream in 8192-byte chunks rather than loading
				// the whole archive into memory.
				byte[] bytes = new byte[8192];
				int numBytesRead;
				while ((numBytesRead = istream.read(bytes)) != -1){
					ostream.write(bytes, 0, numBytesRead);
				}
			} finally {
				// Both streams are closed even if a write fails part way.
				ostream.flush();
				ostream.close();
				istream.close();
			}
		} catch (ItemNotFoundException e) {
			writeResponse(resp, Messages.getServerString("ProcessDefinitionFileService.1"), HttpServletResponse.SC_NOT_FOUND); //$NON-NLS-1$
			return;
		} catch (TeamRepositoryException e) {
			writeException(resp, e.getMessage());
			return;
		} finally {
			// Map errors here are swallowed so that deleting the temporary archive below always
			// gets its turn.
			try {
				String status = fExportPreparationStatus.get(exportKey);
				if(status!=null && status.equals(EXPORT_PREPARATION_STATUS_INPROGRESS)){
					fExportPreparationStatus.replace(
						exportKey, status, EXPORT_PREPARATION_STATUS_ERROR);
				}
			} catch (TeamRepositoryException e) {
				
			}
			// The archive is removed on every path, including after a cancellation and after a
			// successful download.
			if (tempArchive != null && tempArchive.exists()) {
				delete(tempArchive);
			}
		}	
	}
    /**
     * Builds the export helper as an anonymous subclass of ProcessDefinitionExportHelper that
     * takes this service as its context.
     */
    private ProcessDefinitionServerExportUtil.IDefinitionExportHelper createExportHelper(String exportKey,
    		final UUID itemId, final HttpServletRequest req, final HttpServletResponse resp) {
          
        return new ProcessDefinitionExportHelper(this) {

		};
    }

	/**
	 * This handles all the different POST requests. Requests can be of the following
	 * type
	 * 1) Caching the template info while performing an export
	 * 2) Importing from an uploaded zip file
	 * 3) Importing from a process definition in the storage area
	 */
    public void perform_POST(String uri, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {

            // Only the root URI is accepted; anything else is a JSON 400.
            if (uri.length() > 0) { // only the root URI is supported
                writeResponse(resp, Messages.getServerString("ProcessDefinitionFileService.4"), HttpServletResponse.SC_BAD_REQUEST); //$NON-NLS-1$
                return;
            } 	                
            final String isFromProject = req.getParameter("isFromProject"); //$NON-NLS-1$
            // The template-info branch stores the raw request body under the export key and
            // replies 200 with an empty message; putIfAbsent keeps the first body if the same key
            // is posted twice before it is consumed.
            if(Boolean.parseBoolean(isFromProject)){
            	String templateInfo = getTemplateInfo(req);
            	String exportKey = req.getParameter(EXPORT_KEY);
            	fUploadTemplateInfo.putIfAbsent(exportKey, templateInfo);
            	writeResponse(resp, "", HttpServletResponse.SC_OK); //$NON-NLS-1$
            	return;
            }
            
            // register the upload time for the temp file cleanup; a new upload
            // (no upload key) also starts tracking its progress by upload id
            final String uploadId = req.getParameter(UPLOAD_ID);
            // Rejects an upload id that would lead outside the temp directory; the IOException is
            // turned into a 500 by the catch at the end of this method.
            if (uploadId != null) {
                checkUploadFileName(TEMP_UPLOAD + uploadId);
            }
            ITimeService timeService = (ITimeService) getService(ITimeService.class);
            long uploadTime = timeService.getCurrentTimeMillis();
            ProcessDefinitionImportTempFilesCleanupTask.put(uploadId, uploadTime);

            String uploadKey = req.getParameter(UPLOAD_KEY);
            // Progress is tracked only for a new upload, and only if this id is not already
            // tracked. The recorded size is the Content-Length of the whole multipart request,
            // which is what uploadFile copies into the byte count on success.
            if (uploadId != null && uploadKey == null) {
                if(fUploadedByteCounts.get(uploadId) == null && fUploadSize.get(uploadId) == null) {
                	// start tracking the progress of this upload
                    fUploadedByteCounts.putIfAbsent(uploadId, 0);
                	fUploadSize.putIfAbsent(uploadId, req.getContentLength());
                }
			}
			// Both import branches pass through here, so the request body is treated as multipart
			// even when it resumes from an upload key.
			MimeMultipart multipart = createMultipart(req);

            // See if the X-Jazz-CSRF-Prevent header is in the POST body
            BodyPart csrfPreventPart = findFormInput(multipart, "X-Jazz-CSRF-Prevent"); //$NON-NLS-1$
            String oldHeader=null;
            // The override is applied only when the body carries the field, and the value it
            // replaces is kept so the finally block can put it back on this thread.
            if (csrfPreventPart !=null){
            	String preventCSRFValue = (String)csrfPreventPart.getContent();
            	// Set thread local CSRF prevent header override to the custom header value
            	oldHeader=SecurityHelper.setPreventCSRFHeaderOverride(preventCSRFValue);
            }
            try {
                if (uploadKey == null) { // new upload
                    handlePostZip(multipart, req, resp);                    
                } else {
                    // uploadKey is found, importing from an existing upload
                    handlePostProcessId(req, resp);
                }
            } finally {
                // Regardless of outcome, always reset the thread local CSRF header override here
                if (csrfPreventPart !=null){
                	SecurityHelper.setPreventCSRFHeaderOverride(oldHeader);
                }
            }
        } catch (Throwable e) {
            writeException(resp, e.getMessage());
        }
    }

    /**
     * Reads the whole body as UTF-8 text, line by line, appending the platform line separator
     * after each line; an empty body yields an empty string.
     */
    private String getTemplateInfo(HttpServletRequest req) throws IOException {
		BufferedReader br = null;
    	try {
    		br = new BufferedReader(new InputStreamReader(req.getInputStream(), "UTF-8")); //$NON-NLS-1$
    		StringBuffer data = new StringBuffer();
    		String str = null;
    		String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$
    		while ((str = br.readLine()) != null) {
    			data.append(str).append(lineSeparator);
    		}
    		return  data.toString();  		
    	}
    	finally{
    		if(br!=null) br.close();
    	}
	}

	/**
	 * Wraps the request in a read-only DataSource whose content type is the request's Content-Type
	 * header, which carries the multipart boundary; getOutputStream is refused and the stream is
	 * handed over without being read here.
	 */
	private MimeMultipart createMultipart(HttpServletRequest req) throws IOException, MessagingException {
        final String contentType = req.getHeader(CONTENT_TYPE);
        final BufferedInputStream requestStream = new BufferedInputStream(req.getInputStream());
        MimeMultipart multipart = new MimeMultipart(new DataSource() {
			public String getContentType() {

                return contentType;
            }

            public InputStream getInputStream() throws IOException {
                return requestStream;
            }

            public String getName() {
                return null;
            }

            public OutputStream getOutputStream() throws IOException {
                throw new UnsupportedOperationException();
            }
        });
        
		return multipart;
    }

    // Importing from an existing upload, which is read back from the storage area if it is not extracted yet.
    private void handlePostProcessId(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // With overwrite the process id comes from the archive itself; without it, a processId
        // parameter must be supplied, otherwise the reply is a 500 with a message.
        String processId = req.getParameter(JSON_PROCESS_ID);
        String name = req.getParameter(JSON_NAME);
        boolean overwrite = Boolean.parseBoolean(req.getParameter("overwrite")); //$NON-NLS-1$
        if (processId == null && ! overwrite) {
            writeException(resp, Messages.getServerString("ProcessDefinitionFileService.5")); //$NON-NLS-1$
            return;
        }
   
        IContentService contentService = (IContentService) getService(IContentService.class);
        String dir = contentService.getTemporaryDirectoryPath();
        File tempDir = new File(dir);
        // Uses the same directory name handlePostZip extracted into, so a directory left from the
        // original upload is reused without touching storage.
        File extractDir = new File(tempDir, checkUploadFileName(TEMP_UPLOAD + req.getParameter(UPLOAD_ID)));        
        File zipFile = null;
        InputStream in = null;
        FileOutputStream output = null;
        BufferedOutputStream os = null;
        ProcessDefinitionFileServiceJFSClient client = null;

       // Extract and read from storage area if folder does not exist
        if(!extractDir.exists()){
            try {
                // create a File from the upload id
            	zipFile = createTempFile(TEMP_UPLOAD, ZIP_SUFFIX, contentService, req, resp);
                client = new ProcessDefinitionFileServiceJFSClient((IStorageService) getService(IStorageService.class));
                IResource resource = client.getResource(req.getParameter(UPLOAD_ID));
                in = resource.getContent();
                      
                output = new FileOutputStream(zipFile);             
                os = new BufferedOutputStream(output);
  
                // Copies the stored resource byte by byte into the recreated temp zip through a
                // buffered stream.
                for (int i = in.read(); i != -1; i = in.read()) {
                    os.write(i);
                }
            } catch (TeamRepositoryException e) {
            	// A resource already missing from storage is reported as 410 rather than 500.
            	if (e.getCause() instanceof ResourceNotFoundException) {
                    writeResponse(resp, Messages.getServerString("ProcessDefinitionFileService.17"), HttpServletResponse.SC_GONE); //$NON-NLS-1$
                    return;
            	}
                writeException(resp, e.getMessage());
                return;
            } catch (JfsException e) {
                writeException(resp, e.getMessage());
                return;
            } catch (IOException ioe) {
                writeException(resp, ioe.getMessage());
                return;
            } finally {
                if (in != null) {
                    in.close();
                }
                if (os != null) {
                    os.flush();
                    os.close();
                }
            }
    		// The returned content directory is not used; findContentDir below derives it again
    		// from the extraction directory.
    		extractZipFile(zipFile,extractDir,resp);
        }
        File contentDir = findContentDir(extractDir);
        // An extraction that did not yield exactly one top-level folder is reported as 410.
        if (contentDir == null || ! contentDir.isDirectory()) {
        	writeResponse(resp, Messages.getServerString("ProcessDefinitionFileService.7"), HttpServletResponse.SC_GONE); //$NON-NLS-1$
        	
        	return;
		}
        try {
        	// Overwrite imports only when a definition with the archive's process id already
        	// exists for the owning application; it passes a null process id so the archive's own
        	// id is kept, otherwise the reply is a 500 naming that id.
        	if (overwrite) {
        		processId = ProcessDefinitionUtil.getProcessId(contentDir);
        		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        		String owningApplicationKey = ApplicationVisibilityUtil.getOwningApplicationKey(req, this);
        		IProcessDefinition existing = processService.findProcessDefinition(processId, owningApplicationKey, null);
        		if (existing != null ) {
        			importDefinition(contentDir, null, name, overwrite, req, resp); // name can be null, we don't use it when doing overwrite
        		} else {        			
        			writeException(resp, NLS.bind(Messages.getServerString("ProcessDefinitionFileService.8"), processId));         		 //$NON-NLS-1$
        		}
        	} else {        	
        		// The requested processId is checked again for clashes; needSaveToStorage is false
        		// because the archive already sits in storage from the first attempt.
        		if (validateProcessId(contentDir, processId, req, resp, false))
        			importDefinition(contentDir, processId, name, false, req, resp);
        	}
        } catch (TeamRepositoryException e) {
            writeException(resp, e.getMessage());
        }
    }

    /**
     * Handles a fresh upload: writes the file part to the temp zip, unzips it next to the zip, and
     * imports it under its own process id unless that id already exists.
     */
    private void handlePostZip(MimeMultipart multipart, HttpServletRequest req, HttpServletResponse resp) throws IOException, MessagingException {

        IContentService contentService = (IContentService) getService(IContentService.class);
        File tempFile = createTempFile(TEMP_UPLOAD, ZIP_SUFFIX, contentService, req, resp);
        
        if (!uploadFile(multipart, req, resp, tempFile)) {
            return;
        }

        // Drops the ".zip" suffix, for example "com.ibm.team.process.upload-42.zip" becomes
        // "com.ibm.team.process.upload-42", matching the directory handlePostProcessId looks for.
        String extractDirName = tempFile.getName().substring(0, tempFile.getName().length() - ZIP_SUFFIX.length() );
        File extractDir = new File(contentService.getTemporaryDirectoryPath(), extractDirName);
        File contentDir = extractZipFile(tempFile, extractDir, resp);
        
        if (contentDir != null) {
            try {            
	        	// needSaveToStorage is true, so on a clash the zip is copied to storage to allow a
	        	// later resume with a new id or an overwrite.
	        	if (validateProcessId(contentDir, null, req, resp, true)) {
	        		// Null id and name let the import take both from the archive.
	        		importDefinition(contentDir, null, null, false, req, resp);
	        	}
	        } catch (TeamRepositoryException e) {
	            writeException(resp, e.getMessage());
	        }
		} else {
            writeException(resp, Messages.getServerString("ProcessDefinitionFileService.9")); //$NON-NLS-1$
		}
    }

    /**
     * Creates the definition from the extracted folder and replies with its saved process id,
     * status 200 for an overwrite or 201 for a new definition, carried in the JSON body.
     */
    private void importDefinition(File extractDir, String processId, String name, boolean isOverwrite, HttpServletRequest req, HttpServletResponse resp) throws IOException,
            TeamRepositoryException {
        String owningApplicationKey = ApplicationVisibilityUtil.getOwningApplicationKey(req, this);
        ProcessDefinitionServerImportUtil.IDefinitionImportHelper importHelper = createImportHelper(req, resp);
        IProcessDefinition definition = ProcessDefinitionServerImportUtil.createDefinition(extractDir, name, processId, isOverwrite, importHelper, owningApplicationKey, null);

        String savedProcessId = definition.getProcessId();
        int status;
        if (isOverwrite) {
        	status = HttpServletResponse.SC_OK;
        } else {
        	status = HttpServletResponse.SC_CREATED;
        }
        try {
			// Deletes the local temp files, the stored copy and the cleanup registrations;
			// failures are ignored so a finished import is still reported as a success.
			cleanUpCachedTemplateFiles(req);
		} catch (TeamRepositoryException e) {}
        JSONObject json = new JSONObject();
        json.put(JSON_MESSAGE, NLS.bind(Messages.getServerString("ProcessDefinitionFileService.10"), savedProcessId)); //$NON-NLS-1$
        json.put(JSON_STATUS,status);        
		json.put(JSON_PROCESS_ID, savedProcessId);
        writeJSON(resp, json.toString());
    }

	/**
	 * Returns true when no definition with the process id exists for the owning application.
	 * Otherwise it writes a conflict reply and returns false; the 409 appears only in the JSON
	 * status field, and the HTTP status is left unchanged.
	 */
	private boolean validateProcessId(File contentDir, String processId, HttpServletRequest req, HttpServletResponse resp, boolean needSaveToStorage)
			throws IOException, TeamRepositoryException {
		if (processId == null) // Used for POST/zip
        	processId = ProcessDefinitionUtil.getProcessId(contentDir);
        
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        String owningApplicationKey = ApplicationVisibilityUtil.getOwningApplicationKey(req, this);
        IProcessDefinition existing = processService.findProcessDefinition(processId, owningApplicationKey, null);
        if (existing != null ) {
			// The archive's display name is best effort; any failure leaves it empty in the
			// conflict reply.
			String nameFromContent = ""; //$NON-NLS-1$
			try {
				nameFromContent = ProcessDefinitionUtil.getName(contentDir);
			} catch (TeamRepositoryException e) {
			} catch (IOException e) {
			}
			if (needSaveToStorage) {
				IContentService contentService = (IContentService) getService(IContentService.class);
				String dir = contentService.getTemporaryDirectoryPath();
				File tempDir = new File(dir);
				File tempFile = null;
				// Reads the same temp zip handlePostZip wrote for this upload id.
				tempFile = new File(tempDir, checkUploadFileName(TEMP_UPLOAD
						+ req.getParameter(UPLOAD_ID) + ZIP_SUFFIX));
				long contentLength = tempFile.length();	            	
				InputStream in = new FileInputStream(tempFile);
				ProcessDefinitionFileServiceJFSClient client = null;
				try {
					client = new ProcessDefinitionFileServiceJFSClient(
							(IStorageService) getService(IStorageService.class));
					client.createResource(req.getParameter(UPLOAD_ID), in,
							contentLength);
					ITimeService timeService = (ITimeService) getService(ITimeService.class);
					long uploadTime = timeService.getCurrentTimeMillis();
					// Registers the stored copy with its time so the storage-area cleanup task can
					// expire it if the client never resumes.
					ProcessDefinitionImportStorageAreaCleanupTask.put(
							req.getParameter(UPLOAD_ID), uploadTime);
				} catch (Throwable e1) {
					throw new TeamRepositoryException(e1);
				}
			}   				
            JSONObject json = new JSONObject();
            json.put(JSON_MESSAGE, NLS.bind(Messages.getServerString("ProcessDefinitionFileService.11"), processId)); //$NON-NLS-1$
            json.put(JSON_STATUS, HttpServletResponse.SC_CONFLICT);
            json.put(JSON_PROCESS_ID, processId);
            json.put(JSON_NAME, nameFromContent);
            // The key is the upload id; the client resumes by posting again with an uploadKey
            // present and the same uploadId, which handlePostProcessId uses to locate the files.
            json.put(JSON_KEY, req.getParameter(UPLOAD_ID));
            writeJSON(resp, json.toString());
            return false;
        }
		return true;
	}
    /**
     * Unzips into the given directory and returns its single top-level folder, or null; on an
     * unzip IOException it has already written a 500.
     */
    private File extractZipFile(File zipFile, File extractDir, HttpServletResponse resp) throws IOException {
        // The result of mkdir is not checked, so an existing directory is simply reused.
        extractDir.mkdir();
         try {
            ProcessDefinitionUtil.unzip(zipFile, extractDir, null, null);
            return findContentDir(extractDir);
        } catch (IOException e) {
        	
            writeException(resp, e.getMessage());
            return null;
        } 
    }

    /*
     * Check that the extractDir only has a single directory in it.
     * Once we find that directory, return it.
     */
    private File findContentDir(File extractDir) {
        if (extractDir.isDirectory()) {
            String[] children = extractDir.list();
            // For example, an archive holding one folder "myprocess/" gives that folder, while an
            // archive with two top-level entries, or a single file, gives null.
            if (children.length == 1 ) {
                File child = new File(extractDir, children[0]);
                if (child.isDirectory()) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Copies the file part to the temp zip byte by byte and reports progress through the shared
     * maps; it returns false after having written the error reply itself.
     */
    private boolean uploadFile(MimeMultipart mmp, HttpServletRequest originalRequest, HttpServletResponse resp, File file) throws IOException, MessagingException {

    	BodyPart fileInput = findFormInput(mmp, "uploadFileInput"); //$NON-NLS-1$
    	if (fileInput == null) {
    		// A body without the file field throws, and perform_POST turns the exception into a
    		// 500.
    		throw new IOException(Messages.getServerString("ProcessDefinitionFileService.12")); //$NON-NLS-1$
    	}
    	BufferedInputStream is = new BufferedInputStream(fileInput.getInputStream());
        FileOutputStream output = new FileOutputStream(file);
        BufferedOutputStream os = new BufferedOutputStream(output);
        
        boolean success = true;
        
        String uploadId = originalRequest.getParameter(UPLOAD_ID);
        try {
            int i = is.read();
            int count = 0;
            while (i != -1) {
                os.write(i);
                if (uploadId != null) {
                    // update the amount of data read in fUploadedByteCounts
                    if (count++ % 10000 == 0) {
                        fUploadedByteCounts.replace(uploadId, fUploadedByteCounts.get(uploadId), count);
                    }
                }
                i = is.read();
            }
        } catch (EOFException eofe) {
            writeException(resp, Messages.getServerString("ProcessDefinitionFileService.15")); //$NON-NLS-1$
            success = false;
        } catch (IOException ioe) {
            writeException(resp, ioe.getMessage());
            success = false;
        } catch (TeamRepositoryException e) {
            writeException(resp, e.getMessage());
            success = false;
        } finally {
            try {
                // On success the count is set to the recorded request size so checkUploadProgress
                // sees them equal and clears both entries; on failure both entries are removed so
                // later polls get 404.
                if (success) {
                    fUploadedByteCounts.replace(uploadId, fUploadedByteCounts.get(uploadId), fUploadSize.get(uploadId));
                }
                else {
                	fUploadedByteCounts.remove(uploadId);
                    fUploadSize.remove(uploadId);
                }
            } catch (TeamRepositoryException e) {
                // Nothing to be done
            }
            // The streams are closed only after the map update, in the same finally block.
            is.close();
            os.flush();
            os.close();
        }
        return success;
    }
    /**
     * Finds the form input with the given name and returns the corresponding
     * body part.
     * 
     * @param multiPart
     *            the multipart request
     * @param inputName
     *            the name of the form input
     * @return the body part with the given name, <code>null</code> if it
     *         cannot be found.
     */

	private BodyPart findFormInput(MimeMultipart multiPart, String inputName) throws MessagingException {
		// Scans the parts in order and returns the first whose Content-Disposition name matches
		// exactly.
		int count = multiPart.getCount();
		for (int i = 0; i < count; ++i) {
			BodyPart bodyPart = multiPart.getBodyPart(i);
			String value = getContentDispositionAttribute("name", bodyPart); //$NON-NLS-1$			
			if (inputName.equals(value)) {
				return bodyPart;
			}
		}
		return null;
	}
	/**
	 * Returns the specified attribute from the 'Content-Disposition'
	 * header of the given body part.
	 * 
	 * @param attributeName the name of the attribute
	 * @param bodyPart the body part
	 * @return the attribute value
	 */
	private String getContentDispositionAttribute(String attributeName, BodyPart bodyPart) throws MessagingException {
		// e.g. Content-Disposition: form-data; name="fileInput"; filename="myFile"
		String[] contentDisposition = bodyPart.getHeader("content-disposition"); //$NON-NLS-1$
		if (contentDisposition != null && contentDisposition.length > 0) {
			// Only the first Content-Disposition header is read, split into tokens at each ';'.
			StringTokenizer tok = new StringTokenizer(contentDisposition[0], ";"); //$NON-NLS-1$
			while (tok.hasMoreTokens()) {
				String s = tok.nextToken();
				// build Pattern object from attributeName
				Pattern pat = Pattern.compile("^\\s*" + attributeName + "\\s*=\\s*\"([^\"]*)\"\\s*$"); //$NON-NLS-1$ //$NON-NLS-2$
				Matcher mat = pat.matcher(s);
				if (mat.find()) {
					return mat.group(1);
				}
			}
		}
		return null;
	}

    /**
     * A non-empty message is embedded in a localized template; a null or empty one falls back to a
     * generic text; either way the JSON status is 500.
     */
    private void writeException(HttpServletResponse resp, String message) throws IOException {
        if (message != null && message.length() > 0) {
            message = NLS.bind(Messages.getServerString("ProcessDefinitionFileService.16"), message); //$NON-NLS-1$
        } else {
            message = Messages.getServerString("ProcessDefinitionFileService.17"); //$NON-NLS-1$
        }
        writeResponse(resp, message, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    /**
     * Sets no HTTP status of its own; the status travels only inside the JSON body, and a null
     * message becomes an empty string.
     */
    private void writeResponse(HttpServletResponse resp, String message, int status) throws IOException {
        JSONObject json = new JSONObject();
        String jsonMessage = ""; //$NON-NLS-1$
        if (message != null) {
            jsonMessage = message;
        }
        json.put(JSON_MESSAGE, jsonMessage);
        json.put(JSON_STATUS, status);
        writeJSON(resp, json.toString());
    }

    /**
     * Sends the JSON as text/html between textarea tags, so the client has to strip the tags
     * before parsing.
     */
    private void writeJSON(HttpServletResponse resp, String jsonString) throws IOException {
        resp.setContentType(TEXT_HTML);

        resp.getWriter().write(TEXT_AREA);
        resp.getWriter().write(jsonString);
        resp.getWriter().write(ETEXT_AREA);
    }

    private File createTempFile(String namePrefix, String nameSuffix, IContentService contentService, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String dir = contentService.getTemporaryDirectoryPath();
        File tempDir = new File(dir);
        File tempFile = null;

        // A missing uploadId is concatenated as the text "null", giving
        // "com.ibm.team.process.upload-null.zip".
        tempFile = new File(tempDir, checkUploadFileName(namePrefix + req.getParameter(UPLOAD_ID) + nameSuffix));

        // An existing file is reused; the FileOutputStream opened later by uploadFile truncates
        // it. On a creation failure the 500 has already been written and null is returned.
        if (!tempFile.exists()) {
            try {
                tempFile.createNewFile();
            } catch (IOException e) {

                writeException(resp, Messages.getServerString("ProcessDefinitionFileService.18")); //$NON-NLS-1$
                return null;
            }
        }
        // Registers the file for deletion at JVM exit as a fallback to the explicit cleanup.
        tempFile.deleteOnExit();

        return tempFile;
    }

    /**
     * Accepts a name only if it has no directory part: "com.ibm.team.process.upload-abc" passes,
     * while "com.ibm.team.process.upload-a/b" has getName "b" and is rejected.
     */
    private static String checkUploadFileName(String name) throws IOException {
        if (!name.equals(new File(name).getName())) {
            throw new IOException("Invalid upload id"); //$NON-NLS-1$
        }
        return name;
    }

    private ProcessDefinitionServerImportUtil.IDefinitionImportHelper createImportHelper(final HttpServletRequest request, final HttpServletResponse response) {
        // The helper takes this service as its context.
        ProcessDefinitionServerImportUtil.IDefinitionImportHelper helper = new ProcessDefinitionImportHelper(this);

        return helper;
    }
    
    /**
     * Deletes depth first, children before their directory, because File.delete cannot remove a
     * non-empty directory; individual results are not checked.
     */
    private void delete(File f) {
        if (f.isDirectory()) {
          File[] files = f.listFiles();
          for (int i = 0; i < files.length; i++) {
            delete(files[i]);
          }
        }
        f.delete();
    }

    private void cleanUpCachedTemplateFiles(HttpServletRequest req) throws TeamRepositoryException, IOException {
        IContentService contentService = (IContentService) getService(IContentService.class);
        String dir = contentService.getTemporaryDirectoryPath();
        File tempDir = new File(dir);
        File tempFile = null;
        // Both names go through checkUploadFileName again, so a tampered upload id cannot point
        // the deletes outside the temp directory.
        File extractDir = new File(tempDir, checkUploadFileName(TEMP_UPLOAD + req.getParameter(UPLOAD_ID)));
        tempFile = new File(tempDir, checkUploadFileName(TEMP_UPLOAD + req.getParameter(UPLOAD_ID) + ZIP_SUFFIX));
        if(extractDir.exists()){
        	delete(extractDir);
        }
        if(tempFile.exists()){
        	tempFile.delete();
        }
        // Unregisters the local temp files from their cleanup task before the stored copy is
        // handled.
        ProcessDefinitionImportTempFilesCleanupTask.remove(req.getParameter(UPLOAD_ID));
        ProcessDefinitionFileServiceJFSClient client = null;
        try {
            client = new ProcessDefinitionFileServiceJFSClient((IStorageService) getService(IStorageService.class));
            client.deleteResource(req.getParameter(UPLOAD_ID));
            ProcessDefinitionImportStorageAreaCleanupTask.remove(req.getParameter(UPLOAD_ID));
        } catch (Throwable e) {
            // Storage errors are wrapped; importDefinition, the only caller, ignores them.
            throw new TeamRepositoryException(e);
        }
    }

	/**
	 * Returns the public repository URL without a trailing slash.
	 */
	public String getTeamRepositoryURL() {
		// Removes one trailing slash only: "x/" becomes "x", while "x//" becomes "x/".
		String repositoryURL = getPublicRepositoryURL();
		if (repositoryURL.endsWith("/")) { //$NON-NLS-1$
			repositoryURL = repositoryURL.substring(0, repositoryURL.length() - 1);
		}
		return repositoryURL;
    }
    
	public <T> T getPeerService(Class<T> clazz) {
		// Exposes the service lookup to the helpers through IServiceContext.
		return getService(clazz);
	}
	  
    /**
     * Clears the cached template info for the given export key
     * 
     * @param exportKey key for cache entry
     * @throws TeamRepositoryException 
     */
    private void clearExportCache(String exportKey) throws TeamRepositoryException {
    	// The lock makes the check-then-remove a single step for callers in this JVM.
    	synchronized(fgExportlock) {
    		if (fUploadTemplateInfo.get(exportKey) != null) {
    			fUploadTemplateInfo.remove(exportKey);
    		}    		
    	}
    }
    
    /**
     * Export status by export key: set to inprogress when an export starts, then completed,
     * cancelled or error. Terminal entries are removed by the next progress poll or cancel, or by
     * writeReponseAndCleanup for cancelled.
     */
    protected IDistributedOperationService.IDistributedMap<String, String> fExportPreparationStatus;
	private static String EXPORT_PREPARATION_STATUS_COMPLETED = "completed"; //$NON-NLS-1$
	private static String EXPORT_PREPARATION_STATUS_INPROGRESS = "inprogress"; //$NON-NLS-1$
	private static String EXPORT_PREPARATION_STATUS_CANCELLED = "cancelled"; //$NON-NLS-1$
	private static String EXPORT_PREPARATION_STATUS_ERROR = "error"; //$NON-NLS-1$

	/**
	 * Reports the stored status as plain JSON {status}, or 404 with "{}" when there is no entry; a
	 * missing exportKey is a 400 through sendError.
	 */
	private void checkExportPreparationProgress(HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		String exportKey = req.getParameter(EXPORT_KEY);
		if (exportKey == null) 
		{
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, Messages.getServerString("ProcessDefinitionFileService.21")); //$NON-NLS-1$
			return;
			
		}
   	
        JSONObject json = new JSONObject();
        try {
        	String status = fExportPreparationStatus.get(exportKey);
            if (status != null) {
                resp.setStatus(HttpServletResponse.SC_OK);                
                json.put(JSON_STATUS, status);
                // completed and error are reported once and then removed, so a following poll gets
                // 404; inprogress and cancelled stay for later polls.
                if(status.equals(EXPORT_PREPARATION_STATUS_COMPLETED) || status.equals(EXPORT_PREPARATION_STATUS_ERROR)) {
                    fExportPreparationStatus.remove(exportKey);                	
                }
            }
            else {
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
        }catch (TeamRepositoryException e) {
            writeException(resp, e.getMessage());
            return;
        }
        resp.setContentType("application/json"); //$NON-NLS-1$
        resp.getWriter().write(json.toString());

	}
	
	/**
	 * Cancels the active export from the server cache. This is the server state cleanup and the 
	 * client side will handle the scenario 
	 */
	private void cancelExport(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		String exportKey = req.getParameter(EXPORT_KEY);    	
        try {
	        // remove from the cache since we don't need it anymore
	        clearExportCache(exportKey);          
	        // update the status
			String status = fExportPreparationStatus.get(exportKey);
	        if(status != null){
	        	if(status.equals(EXPORT_PREPARATION_STATUS_INPROGRESS)){
	        		fExportPreparationStatus.replace(
	    					exportKey, status, EXPORT_PREPARATION_STATUS_CANCELLED);
	        	}
	            if(status.equals(EXPORT_PREPARATION_STATUS_COMPLETED) || status.equals(EXPORT_PREPARATION_STATUS_ERROR)) {
	                fExportPreparationStatus.remove(exportKey);	            	
	            }
	        }

		} catch (TeamRepositoryException e) {
			writeException(resp, e.getMessage());
			return;
		}

        resp.setStatus(HttpServletResponse.SC_OK);
	}
}
