/*
 * Dispatches REST requests for the process component. Each perform_* method asks the subclass's
 * mapUriToResource for an AbstractResource and forwards the call to it, passing itself as the
 * context. A null mapping yields 404, and exceptions from the resource become statuses:
 * PermissionDeniedException 403, ItemNotFoundException 404, RequestNotAcceptableException 406. Any
 * other exception goes to handleException, which derives a status from it and, if the response is
 * not yet committed, writes a plain-text error body. The class also acts as the
 * IRestServiceContext, giving resources repository URLs without a trailing slash and access to
 * peer services.
 */
package com.ibm.team.process.internal.service.rest;

import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IProcessReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.service.enterprise.ProcessSharingException;
import com.ibm.team.process.internal.service.util.ErrorUtil;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractProcessRestService extends TeamRawService implements IRestServiceContext {
	
    /**
     * Returns the resource object for a request URI.
     * @param uri the request URI relative to the service
     * @return AbstractResource, or null if no resource matches.
     */
    protected abstract AbstractResource mapUriToResource(String uri);
	
    @Override
	public void perform_GET(String relativeUri, HttpServletRequest request, HttpServletResponse response) throws IOException{
    	try {
    		AbstractResource resource = mapUriToResource(relativeUri);
    		if (resource != null) {
    			resource.get(relativeUri, request, response, this);
    		} else {
    			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    		}
    	} catch (PermissionDeniedException e) {
    		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
    	} catch (ItemNotFoundException e) {
    		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    	} catch (RequestNotAcceptableException e) {
    		response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
        } catch (Exception e1) {
            // Anything not caught above, including runtime exceptions, is mapped by
            // handleException. The specific catch clauses must stay before this one, because Java
            // rejects a subclass catch placed after its superclass.
            handleException(response, e1);
        }
    }
	
    /**
     * POST, PUT, DELETE and HEAD use the same lookup and exception mapping as GET. Only the
     * resource method that is called differs.
     */
    public void perform_POST(String relativeUri, HttpServletRequest request, HttpServletResponse response) throws IOException{
    	try {
    		AbstractResource resource = mapUriToResource(relativeUri);
    		if (resource != null) {
    			resource.post(relativeUri, request, response, this);
    		} else {
    			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    		}
    	} catch (PermissionDeniedException e) {
    		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
    	} catch (ItemNotFoundException e) {
    		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    	} catch (RequestNotAcceptableException e) {
    		response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
        } catch (Exception e1) {
            handleException(response, e1);
        }
    }
	
    public void perform_PUT(String relativeUri, HttpServletRequest request, HttpServletResponse response) throws IOException{
    	try {
    		AbstractResource resource = mapUriToResource(relativeUri);
    		if (resource != null) {
    			resource.put(relativeUri, request, response, this);
    		} else {
    			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    		}
    	} catch (PermissionDeniedException e) {
    		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
    	} catch (ItemNotFoundException e) {
    		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    	} catch (RequestNotAcceptableException e) {
    		response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
        } catch (Exception e1) {
            handleException(response, e1);
        }
    }
	
    public void perform_DELETE(String relativeUri, HttpServletRequest request, HttpServletResponse response) throws IOException{
    	try {
    		AbstractResource resource = mapUriToResource(relativeUri);
    		if (resource != null) {
    			resource.delete(relativeUri, request, response, this);
    		} else {
    			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    		}
    	} catch (PermissionDeniedException e) {
    		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
    	} catch (ItemNotFoundException e) {
    		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    	} catch (RequestNotAcceptableException e) {
    		response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
        } catch (Exception e1) {
            handleException(response, e1);
        }
    }

    public void perform_HEAD(String relativeUri, HttpServletRequest request, HttpServletResponse response) throws IOException{
    	try {
    		AbstractResource resource = mapUriToResource(relativeUri);
    		if (resource != null) {
    			resource.head(relativeUri, request, response, this);
    		} else {
    			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    		}
    	} catch (PermissionDeniedException e) {
    		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
    	} catch (ItemNotFoundException e) {
    		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    	} catch (RequestNotAcceptableException e) {
    		response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
        } catch (Exception e1) {
            handleException(response, e1);
        }
    }
    
    public String getTeamRepositoryURL() {
    	String repositoryURL = getPublicRepositoryURL();
        if (repositoryURL.endsWith("/")) { //$NON-NLS-1$
        	repositoryURL = repositoryURL.substring(0, repositoryURL.length() - 1);
        }
    	return repositoryURL;
    }
    
    /**
     * Trims the URL the same way as getTeamRepositoryURL, but starts from getRequestRepositoryURL
     * instead of getPublicRepositoryURL.
     */
    @Override
	public String getRequestTeamRepositoryURL() {
        String repositoryURL = getRequestRepositoryURL();
        if (repositoryURL.endsWith("/")) { //$NON-NLS-1$
            repositoryURL = repositoryURL.substring(0, repositoryURL.length() - 1);
        }
        return repositoryURL;
    }

    @Override
	public <T> T getPeerService(Class<T> interfaceClass) {
        return getService(interfaceClass);
    }
    
    protected void handleException(HttpServletResponse response, Exception originalException) {
    	// Once a response is committed its status can no longer change, so a committed response is
    	// left as it is and the exception goes no further.
    	if (!response.isCommitted()) {
    		int status = getResponseStatus(originalException);
    		response.setStatus(status);
    		
            try {
                response.setContentType("text/plain;charset=UTF-8"); //$NON-NLS-1$
                // The localized template is filled with the chosen status, for example 500 for an
                // unrecognized exception. If the key is missing, the text is
                // "!AbstractProcessRestService.0!".
                String text = Messages.getClientString("AbstractProcessRestService.0"); //$NON-NLS-1$
                text = NLS.bind(text, status);
                ErrorUtil.writeError(response.getOutputStream(), text, originalException);
            } catch (Exception e) {
                // If writing the error body fails, the original exception is rethrown unchecked,
                // not the write failure.
                throw new RuntimeException(originalException);
            }
    	}   	
    }

    /**
     * Translate the Exception into an HTTP response code.
     * @param exception
     * @return The corresponding status code
     */
	private int getResponseStatus(Exception exception) {
		// The status defaults to 500, and only the two branches below can change it.
		int status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    	if (exception instanceof TeamOperationCanceledException) {
    		IOperationReport operationReport = ((TeamOperationCanceledException)exception).getReport();
    		// Only a report whose own severity is 4 is examined. Within it, only the first
    		// severity-4 info found by findFirstError decides the status.
    		if (operationReport != null && operationReport.getSeverity() == 4) {
    			IReportInfo firstError = findFirstError(operationReport);
    			if (firstError != null) {
        			// Both identifiers map to 403. Any other identifier keeps the default of 500.
        			if (firstError.getIdentifier().equals("com.ibm.team.process.internal.permissionDenied")) { //$NON-NLS-1$
        				status = HttpServletResponse.SC_FORBIDDEN;
        			}
        			else if (firstError.getIdentifier().equals("com.ibm.team.process.internal.licenseNotGranted")) { //$NON-NLS-1$
        				status = HttpServletResponse.SC_FORBIDDEN;
        			}
    			}
    		}    		
    	} else if (exception instanceof ProcessSharingException) {
			ProcessSharingException pse = (ProcessSharingException)exception;
			// A ProcessSharingException carries its own HTTP status, which is used unchanged.
			status = pse.getStatusCode();
    	}
    	
		return status;
	}
	
	/**
	 * Searches depth first: the report's own infos are checked in order before any nested report,
	 * and nested reports are searched in array order. Returns null when no info at any level has
	 * severity 4.
	 */
	private IReportInfo findFirstError(IProcessReport report) {
	    IReportInfo[] infos = report.getInfos();
	    for (int i = 0; i < infos.length; i++) {
	    	IReportInfo info = infos[i];
	    	if (info.getSeverity() == 4) {
	    		return info;
	    	}
	    }
	    IProcessReport[] nestedReports = report.getNestedReports();
	    for (int i = 0; i < nestedReports.length; i++) {
	    	IReportInfo error = findFirstError(nestedReports[i]);
	    	if (error != null) {
	    		return error;
	    	}
	    }
		return null;
	}
}
