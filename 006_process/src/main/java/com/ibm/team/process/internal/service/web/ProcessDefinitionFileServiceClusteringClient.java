package com.ibm.team.process.internal.service.web;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.process.internal.service.jfs.BaseJfsResource;
import com.ibm.team.process.internal.service.jfs.ProcessJfsClient;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;

/**
 * This class stores opaque binary resources under a single storage area named after
 * ProcessDefinitionFileService, and creates that area on first use.
 */
public class ProcessDefinitionFileServiceClusteringClient extends BaseJfsResource {

	//the root services util
	private RootServicesUtil rootservicesUtil;
	
	//bytes array content type
	private static final String CONTENT_TYPE_BINARY_BYTES = "application/octet-stream";
	
	//the rdf content type
    private static final String CONTENT_TYPE_APP_RDF = "application/rdf+xml";
    
	// the name of this application's StorageArea
	private static final String STORAGE_AREA_NAME = ProcessDefinitionFileService.class.getName();

	// whether the storage area has been lazily initialized already
	private static boolean isStorageAreaInitialized = false;

	// resource content for creating the storage area
	private static final String  SERVICE_SA_RESOURCE_CONTENT = 
    "<StorageArea xmlns=\"http://galbenia.net/xmlns/foundation/1.0/\"\n" + //$NON-NLS-1$
    "    xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" + //$NON-NLS-1$
    "    xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\"\n" + //$NON-NLS-1$
    "    rdf:about=\"\">\n" + //$NON-NLS-1$
    "  <rdfs:label>{0}</rdfs:label>\n" + //$NON-NLS-1$
    "  <indexMode>{1}</indexMode>\n" + //$NON-NLS-1$
    "</StorageArea>"; //$NON-NLS-1$

	// the jfs client used to send the requests
	private ProcessJfsClient client;
	
	/**
	 * Constructor
	 * @param request - the http request. Used to try and find the url for
	 *        the root services in the repository.
	 * @param service - the service, used to find the public repository url.
	 * @param context - the service context
	 * @throws TeamRepositoryException
	 */
	public ProcessDefinitionFileServiceClusteringClient(HttpServletRequest request, AbstractService service,
			IServiceContext context) throws TeamRepositoryException {

		// The consumer, token and root services are resolved before the client is built, because
		// ProcessJfsClient takes all three in its constructor.
		OAuthConsumerProperties consumer = getConsumer(request, context);

		OAuthAccessToken token = acquireAccessToken(request, context);
		
		rootservicesUtil = getRootServices(request, service);
		
		client = new ProcessJfsClient(consumer, token, rootservicesUtil, context);
						
	}

	/**
	 * A helper method to figure out the best possible way to find the
	 * root services for this server.
	 * @param request - the http request
	 * @param service - the service
	 * @return the rootservices helper.
	 */
    private RootServicesUtil getRootServices(HttpServletRequest request, AbstractService service) {
		// First try and get the public URL from the service
		String publicRepoUrl = service.getPublicRepositoryURL();
	    // A blank or whitespace-only public URL is treated as absent, and the request-based lookup
	    // is used instead.
	    if(publicRepoUrl != null && publicRepoUrl.trim().length() > 0) {
	    	// found, so return a RootServicesUtil
	    	String rootServicesURL = publicRepoUrl
	    	+ "rootservices"; //$NON-NLS-1$
	    	return RootServicesUtil.instance(rootServicesURL);
	    }
	    
	   // there is no public repo url defined for this application
	    return getRootServices(request);
	}
    

    /**
     * This method creates a resource with the given id, entity, and contentLength 
     * @param id - the id of the resource to be created
     * @param in - the input stream if the resource object
     * @param contentLength - the length of the object in bytes
     * @return HttpResponse
     * @throws TeamRepositoryException
     */
    public HttpResponse createResource(String id, InputStream in, long contentLength) throws TeamRepositoryException {
    	HttpResponse response = null;
		// The declared length must match the stream. The stream is consumed by the request and
		// cannot be reused.
		HttpEntity entity = new InputStreamEntity(in, contentLength);
    	try {        	
		    // getStorageAreaUrl may create the storage area first, so the very first call can send
		    // extra requests.
		    response = client.createResource(getStorageAreaUrl(), id, CONTENT_TYPE_BINARY_BYTES, null, entity, null);
    	} catch (JfsHttpException e) {
	   	    throw new TeamRepositoryException(e);
	    } catch (URISyntaxException e) {
    	    throw new TeamRepositoryException(e);
    	} catch (HttpException e) {
    	    throw new TeamRepositoryException(e);
    	} catch (IOException e) {
            throw new TeamRepositoryException(e);
    	} finally {
    	    // The caller's stream is always closed here, whether the request succeeds or fails. A
    	    // close failure is ignored so that it does not hide the outcome of the request.
    	    if (in != null) {
    	        try {
                    in.close();
    	        } catch (IOException e) {
    	            // not much that can be done at this point
    	        }
    	    }
    	    
    	}
    	// The caller must pass the response to finalizeResponse.
    	return response;
    }

    /**
     * Creates the storage area.
     * @throws TeamRepositoryException
     */
    public void createStorageArea() throws TeamRepositoryException {
    	
		   String dataSecurityContextName = STORAGE_AREA_NAME;    
		   
		   // The storage area URL is the storage service root plus "/" plus the class name. This
		   // matches the URL built by getStorageAreaUrl.
		   String storageAreaResourceUrl =  rootservicesUtil.getStorageService() + "/" + dataSecurityContextName; //$NON-NLS-1$
		   try {
	    	// The area is created only when the existence check returns false. Any status other
	    	// than 200, 404 or 410 throws instead.
	    	boolean storageAreaExists = client.exists(storageAreaResourceUrl);
	    	if(!storageAreaExists) {
	
   		       // Define the new storage area
	    		final String resourceContent = MessageFormat.format(SERVICE_SA_RESOURCE_CONTENT, dataSecurityContextName, "public");
		       // The label is the storage area name and the index mode is "public", filled into
		       // the RDF template as {0} and {1}.
		       StringEntity entity = new StringEntity(resourceContent, "UTF-8"); //$NON-NLS-1$
			
		       // The POST goes to the storage service root, and the Name header selects the area
		       // name.
		       HttpResponse response = 
		    	   client.createResource(rootservicesUtil.getStorageService(), dataSecurityContextName, 
		    			   CONTENT_TYPE_APP_RDF, null, entity, null);
		       // The creation response is finalized without its status being checked.
		       finalizeResponse(response);
	    	}
		   } catch (JfsHttpException e) {
			   throw new TeamRepositoryException(e);
		   } catch (URISyntaxException e) {
			   throw new TeamRepositoryException(e);
		   } catch (HttpException e) {
			   throw new TeamRepositoryException(e);
		   } catch (IOException e) {
			   throw new TeamRepositoryException(e);
		   }
    }
    
    /**
     * Get the resource with the given id.
     * @param id - the id of resource to be retrieved.
     * @return HttpResponse
     * @throws TeamRepositoryException
     */
    public HttpResponse getResource(String id) throws TeamRepositoryException {
    	HttpResponse response = null;
    	try {
	    	// The resource URL is the storage area URL plus "/" plus the id.
	    	response = client.getOrHeadResource(getStorageAreaUrl() + "/" + id, CONTENT_TYPE_BINARY_BYTES, null, HttpConstants.HttpMethod.GET);
    	} catch (JfsHttpException e) {
   	       throw new TeamRepositoryException(e);
    	} catch (URISyntaxException e) {
    	   throw new TeamRepositoryException(e);
    	} catch (HttpException e) {
    	    throw new TeamRepositoryException(e);
    	} catch (IOException e) {
    		throw new TeamRepositoryException(e);
    	}
    	// The caller owns this response and must finalize it.
    	return response;
    }
    
    /**
     * This API Deletes the data file of a given resource.
     * @param name - the name of resource to be deleted.
     * @return HttpResponse
     * @throws TeamRepositoryException
     */
    public HttpResponse deleteResource(String name) throws TeamRepositoryException {
    	HttpResponse response = null;
       // A name containing a slash, backslash, CR or LF is rejected, so only a single resource
       // directly under this storage area can be targeted.
       try {
    	   // Make sure the name isn't invalid
    	   if(name.contains("\n") || name.contains("\r") || name.contains("\\") || name.contains("/")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    		   throw new IllegalArgumentException("The resourceId cannot contain slashes, new lines or carriage returns.");
    	   }
           response =
                client.deleteResource(this.getStorageAreaUrl() + "/" + name); //$NON-NLS-1$
       } catch (JfsHttpException e) {
   	       throw new TeamRepositoryException(e);
	   } catch (HttpException e) {
	       throw new TeamRepositoryException(e);
	   } catch (IOException e) {
		   throw new TeamRepositoryException(e);
       } catch (URISyntaxException e) {
    	   throw new TeamRepositoryException(e);
    	}
    	return response;
    }
    
    
    /**
     * Finish handling this response and ensure resources are not leaked.
     * 
     * Each response should have this method called explicitly, to ensure health is maintained during this process
     * 
     * @param response - the response to be finalized
     */
    public void finalizeResponse(HttpResponse response)  throws IOException {
        // Every response obtained through this class has to pass through here.
        client.finalizeResponse(response);
    }
    
    private String getStorageAreaUrl() throws TeamRepositoryException {

	   // The flag is static, so storage area creation is attempted once per class loader, not once
	   // per instance.
	   if( !isStorageAreaInitialized ) {
		   // The lock serializes the creation attempts. Several threads may still call
		   // createStorageArea in turn, and creation is guarded by the existence check.
		   synchronized(ProcessDefinitionFileServiceClusteringClient.class) {
 			   // Create the storage area, if it has not been created yet.
			   createStorageArea();
			   // The flag is set only after createStorageArea returns. A failure throws first, so
			   // the next call tries again.
			   isStorageAreaInitialized = true;		   
		   }
	   }
	   
	   // grab the storage service from the rootservices document
       String url = rootservicesUtil.getStorageService() + "/" + STORAGE_AREA_NAME; //$NON-NLS-1$
       
       
       return url;
   }
    
}
