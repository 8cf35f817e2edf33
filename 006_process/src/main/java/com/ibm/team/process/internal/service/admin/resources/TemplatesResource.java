/*
 * Serves the process-templates REST resource. GET queries every process definition whose owning
 * application key matches the request, fetches them page by page and returns them as an XML list
 * together with the URL for deploying the predefined templates. POST takes one of two paths: it
 * deploys the predefined templates, or it treats the request body as a template zip. The zip path
 * stores the body in a temporary file, extracts it into a temporary directory, reads the process
 * id and name from the single top-level folder, and creates or overwrites the definition. The
 * extracted directory is removed in a finally block whatever the import outcome.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel;
import com.ibm.team.process.internal.common.rest.representations.admin.TemplateRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.TemplatesRepresentation;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.util.ProcessDefinitionUtil;
import com.ibm.team.process.internal.service.ProcessDefinitionImportHelper;
import com.ibm.team.process.internal.service.ProcessDefinitionServerImportUtil;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Templates
 * /{repositoryURL}/process/templates
 * GET  - return all templates
 * POST - deploy the predefined templates or import an uploaded template zip
 */
public class TemplatesResource extends AbstractResource {

    /**
     * Used as the suffix of the uploaded temp file, and its length is stripped from that name in
     * unzip, so both uses must keep the same value.
     */
    private static final String ZIP_EXTENSION = ".zip"; //$NON-NLS-1$
    /**
     * Prefix passed to File.createTempFile, which adds a unique number between this prefix and
     * ZIP_EXTENSION.
     */
    private static final String TEMPLATE_ZIP_FILE_PREFIX = "com.ibm.team.process.TemplatesResource.post-"; //$NON-NLS-1$
    /**
     * Path segment appended to the templates URL that GET advertises as predefinedTemplatesURL.
     */
    public static final String DEPLOY_PREDEFINED_RESOURCE_URI_SEGMENT = "predefined"; //$NON-NLS-1$

    public TemplatesResource() {
    }

    /**
     * {@inheritDoc}
     */    
    public void get(String relativeUri, HttpServletRequest request,
            HttpServletResponse response,
            IRestServiceContext context) throws TeamRepositoryException {

        // Get all templates
        TemplatesRepresentation templatesRepresentation = new TemplatesRepresentation();
        // Every template query below is filtered on this key, so templates owned by other
        // applications never appear.
        String owningApplicationKey = getOwningApplicationKey(request, response, context);
        // Yields "<repository URL>/process/templates/predefined" for the client to POST to.
        String predefinedTemplatesURL = new StringBuilder(String.valueOf(context.getTeamRepositoryURL())).append("/process/templates/").append(DEPLOY_PREDEFINED_RESOURCE_URI_SEGMENT).toString(); //$NON-NLS-1$
        templatesRepresentation.predefinedTemplatesURL = predefinedTemplatesURL;
        List<IProcessDefinition> processTemplates = getProcessTemplates(context, owningApplicationKey);
        // The array has the same size and order as the fetched list, so an empty result produces
        // an empty array.
        templatesRepresentation.templates = new TemplateRepresentation[processTemplates.size()];
        for (int i = 0; i < processTemplates.size(); i++) {
            templatesRepresentation.templates[i] = TemplateResource.getProcessTemplateRepresentation(processTemplates.get(i), context);
        }
        
        response.setStatus(HttpServletResponse.SC_OK);
        final String xmlString = templatesRepresentation.toXmlString();
		writeXmlResponse(response, xmlString);
    }

	/**
	 * {@inheritDoc}
	 */
	public void post(String relativeUri, HttpServletRequest request,
			HttpServletResponse response,
			IServiceContext context) throws TeamRepositoryException {
		
		// Only the number of '/'-separated segments picks the branch below: "a/b" splits into 2
		// and deploys the predefined templates, while any other count takes the zip-upload path.
		// The text of the segments is not compared.
		String segs[] = relativeUri.split("/"); //$NON-NLS-1$
		
		String owningApplicationKey = getOwningApplicationKey(request, response, context);
        
        if (segs.length==2){
        	// Deploy predefined templates
           	IProcessService processService = (IProcessService)context.getPeerService(IProcessService.class);
           	// Deploys the predefined templates for the owning application and then answers 201
           	// with the templates collection as Location.
           	processService.deployPredefinedProcessDefinitions(owningApplicationKey, null);
        	
            response.setStatus(HttpServletResponse.SC_CREATED);
            response.setHeader("Location", new StringBuilder(String.valueOf(context.getTeamRepositoryURL())).append("/process/templates").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        	
        } else {
	        // parseBoolean returns true only for "true" in any letter case, so a missing or
	        // misspelled parameter means no overwrite.
	        boolean overwrite = Boolean.parseBoolean(request.getParameter("overwrite")); //$NON-NLS-1$
	
	        File zipFile = null;
	        try {
	        	// Upload zipFile
	        	zipFile = uploadZipFile(request, context);
	        } catch (IOException e) {
	            // A failure while storing the upload is a server-side problem, so it answers 500,
	            // unlike the 400 used when extraction fails.
	            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	            writePlainTextResponse(response, Messages.getClientString("TemplatesResource.0"), e); //$NON-NLS-1$
	            return;
	        }
	        File unzippedDirectory = null;
	        try {
	        	// An IOException here usually means the body is not a readable zip, which is why
	        	// it answers 400.
	        	unzippedDirectory = unzip(zipFile, context);
	        } catch (IOException e) {
	            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	            writePlainTextResponse(response, Messages.getClientString("TemplatesResource.1"), e); //$NON-NLS-1$
	            return;
	        }
	        
	        try {
	        	// A null result means importProcessDefinition has already written an error status
	        	// and message. In that case only a successful import sets 201 and Location.
	        	IProcessDefinition processDefinition = importProcessDefinition(unzippedDirectory, overwrite, owningApplicationKey, response, context);
	            if (processDefinition != null) {
	                response.setStatus(HttpServletResponse.SC_CREATED);
    	            // Location points at the new definition by the UUID of its item id.
    	            response.setHeader("Location", new StringBuilder(String.valueOf(context.getTeamRepositoryURL())).append("/process/templates/").append(processDefinition.getItemId().getUuidValue()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
	            }
	        } finally {
	        	// Runs on success, on an error response and on an exception, so the extracted tree
	        	// does not pile up in the temporary directory.
	        	delete(unzippedDirectory);
	        }

        }
	}

	/**
	 * Checks each step in order (root folder, process id, process name, existing definition) and
	 * stops at the first failure after writing a 400 or 409 response and returning null. Only when
	 * all checks pass does it create the definition. IOExceptions from creation are wrapped in
	 * TeamRepositoryException.
	 */
	private IProcessDefinition importProcessDefinition(File unzippedDirectory, boolean overwrite, String owningApplicationKey, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
		// Get the template root directory
    	File processXmlRoot = getTemplateRootDirectory(unzippedDirectory);
    	if (processXmlRoot == null) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, Messages.getClientString("TemplatesResource.2")); //$NON-NLS-1$
            return null;
    	}
        // Get the process id
        String processDefinitionId = null;
        // Keeps any parse exception so that it can be attached to the 400 message. A null id with
        // no exception passes null as the cause.
        Exception exception = null;
        try {
	        processDefinitionId = ProcessDefinitionUtil.getProcessId(processXmlRoot);
        } catch (Exception e) {
        	exception = e;
        }
        if (processDefinitionId == null) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, Messages.getClientString("TemplatesResource.3"), exception); //$NON-NLS-1$
            return null;
        }
        
        // Get the process name
        String processDefinitionName = null;
        // Reset so that an exception from the id step is not reported as the cause of a missing
        // name.
        exception = null;
        try {
        	processDefinitionName = ProcessDefinitionUtil.getName(processXmlRoot);
        } catch (Exception e) {
        	exception = e;
        }
        if (processDefinitionName == null) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, Messages.getClientString("TemplatesResource.4"), exception); //$NON-NLS-1$
            return null;
        }
        
        // See if it already exists
        IProcessServerService processServerService = (IProcessServerService)context.getPeerService(IProcessServerService.class);
        IProcessDefinition definition = processServerService.findProcessDefinition(processDefinitionId, owningApplicationKey, null);
        // An existing definition with the same id and owner is only replaced when overwrite was
        // requested; otherwise the answer is 409 naming the id.
        if (definition != null && !overwrite) {
            response.setStatus(HttpServletResponse.SC_CONFLICT);
            writePlainTextResponse(response, NLS.bind(Messages.getClientString("TemplatesResource.5"), processDefinitionId)); //$NON-NLS-1$
            return null;
        }

        ProcessDefinitionImportHelper importHelper = new ProcessDefinitionImportHelper(context);
        try {
	        return ProcessDefinitionServerImportUtil.createDefinition(processXmlRoot, processDefinitionName, processDefinitionId, overwrite, importHelper, owningApplicationKey, null);
        } catch (IOException e) {
        	throw new TeamRepositoryException(e);
        }
	}

	/**
	 * Depth-first recursive delete: children go first because File.delete does not remove a
	 * directory that still has entries. Failed deletes are not reported.
	 */
	private void delete(File f) {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++)
                delete(files[i]);
        }
        f.delete();
    }
    
    /**
     * @param f
     * @return The single directory contained in f, or <code>null</code> if there is none
     */
	private File getTemplateRootDirectory(File f) {
    	// Accepts only a zip whose root holds exactly one entry, and that entry must be a
    	// directory. For example, a root holding just "myTemplate/" returns it, while a root with
    	// two entries or a single file returns null.
    	if (f.isDirectory()){
        	String fns[] = f.list();
        	if (fns.length==1){
            	File g = new File(f, fns[0]);
        		if (g.isDirectory()){
        			return g;
        		}
        	}
    	}
    	return null;
	}

	private File unzip(File zipFile, IServiceContext context) throws IOException {
        // Drops the 4-character ".zip" suffix, so "...post-123.zip" extracts into a directory
        // "...post-123" beside it in the same temporary area.
        String fileName = zipFile.getName().substring(0, zipFile.getName().length()-ZIP_EXTENSION.length());
        IContentService contentService = (IContentService) context.getPeerService(IContentService.class);
        File temporaryDirectoryPath = new File(contentService.getTemporaryDirectoryPath(), fileName);
        // Creates the target directory, including any missing parents, before extraction writes
        // into it.
        temporaryDirectoryPath.mkdirs();
        ProcessDefinitionUtil.unzip(zipFile, temporaryDirectoryPath, null, null);
        return temporaryDirectoryPath;
	}

	private File uploadZipFile(HttpServletRequest request,
			IServiceContext context) throws IOException {
        IContentService contentService = (IContentService) context.getPeerService(IContentService.class);
		// The file is created in the content service's temporary directory rather than the JVM
		// default temp location.
		File zipFile = File.createTempFile(TEMPLATE_ZIP_FILE_PREFIX, ZIP_EXTENSION, new File(contentService.getTemporaryDirectoryPath()));
        // Registers the file for deletion at JVM exit; post itself removes only the extracted
        // directory.
        zipFile.deleteOnExit();
        ServletInputStream inputStream = request.getInputStream();
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(zipFile));
        try {
            // Copies the request body in 8 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            int bytes = inputStream.read(buffer);
            while (bytes != -1) {
            	outputStream.write(buffer, 0, bytes);
            	bytes = inputStream.read(buffer);
            }
            
        } finally {
			// Closing in finally flushes the buffered bytes and releases the file even if reading
			// the body throws.
			outputStream.close();
        }
        return zipFile;
	}

	/**
	 * Return all process templates of the given owning application
	 * @param context
	 * @param owningApplicationKey
	 * @return the process templates
	 * @throws TeamRepositoryException
	 */
	private List<IProcessDefinition> getProcessTemplates(IServiceContext context, String owningApplicationKey) throws TeamRepositoryException {
        IQueryService queryService = (IQueryService)context.getPeerService(IQueryService.class);
        List<IProcessDefinition> processDefinitions1 = new ArrayList<IProcessDefinition>();
        BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel queryModel = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
        // The query matches process definitions whose owningApplicationKey equals the single
        // string argument supplied in args.
        query.filter(queryModel.owningApplicationKey()._eq(query.newStringArg()));
		String[] args = {owningApplicationKey};

        // Asks for pages of 100 handles. getResultSize gives the total across all pages, so 0
        // skips fetching entirely and yields an empty list.
        IItemQueryPage items = queryService.queryItems(query, args, 100);
        int totalCount = items.getResultSize();
        if (totalCount>0) {
        	IRepositoryItemService itemService = (IRepositoryItemService)context.getPeerService(IRepositoryItemService.class);
        	List itemHandles = items.getItemHandles();
        	// Turns the handles of the current page into complete process definition items and
        	// appends them in page order.
        	IItemServiceIterator fetchIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(itemService, (IItemHandle[])itemHandles.toArray(new IItemHandle[itemHandles.size()]), IRepositoryItemService.COMPLETE);
            while (fetchIterator.hasNext()) {
            	processDefinitions1.add((IProcessDefinition) fetchIterator.next());
            }

            // Follows the paging token from each page to the next. For example, 250 matches come
            // back as pages of 100, 100 and 50, and all three are fetched.
            while (items.hasNext()) {
                items = (IItemQueryPage)queryService.fetchPage(items.getToken(), items.getNextStartPosition(), 100);
            	itemHandles = items.getItemHandles();
            	fetchIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(itemService, (IItemHandle[])itemHandles.toArray(new IItemHandle[itemHandles.size()]), IRepositoryItemService.COMPLETE);
                while (fetchIterator.hasNext()) {
                	processDefinitions1.add((IProcessDefinition) fetchIterator.next());
                }
            }
        }
        // Returns a new ArrayList with the same elements in the same order.
        List<IProcessDefinition>processDefinitions = new ArrayList<IProcessDefinition>();
        for (int i = 0; i < processDefinitions1.size(); i++) {
        	processDefinitions.add(processDefinitions1.get(i));
        }
		return processDefinitions;
	}
}
