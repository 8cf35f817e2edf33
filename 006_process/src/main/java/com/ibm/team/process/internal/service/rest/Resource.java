/*
 * Provides the base behaviour for REST resources in this service. The handlers for each HTTP verb
 * answer 405 unless a subclass overrides them. Shared helpers parse XML, URL-encode and decode
 * strings, and check UUIDs. Some helpers write a 400 plain-text body and then throw, so the caller
 * has to stop handling the request. Other helpers write XML or plain-text bodies, and
 * runAsRetryable reruns a unit of work while it fails with StaleDataException.
 */
package com.ibm.team.process.internal.service.rest;

import com.ibm.team.process.internal.common.util.XMLUtil;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public abstract class Resource extends AbstractResource {

	/**
	 * Fixed page size of 100 that subclasses can use for queries.
	 */
	protected static final int QUERY_PAGE_SIZE = 100;

	/**
	 * runAsRetryable runs its work at most this many times in total, so this means 5 attempts
	 * rather than 5 retries after a first try.
	 */
	protected static final int RETRY_MAX_TIMES = 5;

	
	public Resource() {
		super();
	}

	/**
	 * Subclasses override only the verbs they support; a verb left as is gets a bare 405 status
	 * with no body.
	 */
	public void get(String uri, HttpServletRequest req, HttpServletResponse resp, IRestServiceContext restServiceContext) throws TeamRepositoryException {
		// not supported by default
		resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);		
	}
	
	public void post(String uri, HttpServletRequest req, HttpServletResponse resp, IServiceContext restServiceContext) throws TeamRepositoryException {
		// not supported by default
		resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);		
	}
	
	public void put(String uri, HttpServletRequest req, HttpServletResponse resp, IServiceContext restServiceContext) throws TeamRepositoryException {
		// not supported by default
		resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);		
	}
	
	public void delete(String uri, HttpServletRequest req, HttpServletResponse resp, IServiceContext restServiceContext) throws TeamRepositoryException {
		// not supported by default
		resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);		
	}
	
	public void head(String uri, HttpServletRequest req, HttpServletResponse resp, IServiceContext restServiceContext) throws TeamRepositoryException {
		// not supported by default
		resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);		
	}
	
	protected Document getXmlDocument(InputStream input) throws TeamRepositoryException {
		return XMLUtil.getXmlDocument(input);
	}

	protected NodeList getNodes(Document xmlDocument, String xpath) throws XPathExpressionException {
		return XMLUtil.getNodes(xmlDocument, xpath);
	}

	
	/**
	 * On failure this sets 400, writes the localized message as the body (which closes the output
	 * stream) and rethrows, so a caller that catches the exception must not write another
	 * response.
	 */
	protected String getOwningApplicationKey(HttpServletRequest req, HttpServletResponse resp, IServiceContext restServiceContext) throws TeamRepositoryException {
		try {
	    	return ApplicationVisibilityUtil.getOwningApplicationKey(req, restServiceContext);
		} catch (TeamRepositoryException e) {			
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(resp, e.getLocalizedMessage());
			throw e;
		}
	}
	
	/**
	 * Valid exactly when UUID.valueOf accepts the string; only IllegalArgumentException is turned
	 * into false, and any other exception propagates.
	 */
	protected boolean isValidUuid(String id) {
	    try {
	        UUID.valueOf(id);
	    } catch (IllegalArgumentException e) {
	        return false;
	    }
	    return true;
	}
	

	/**
	 * errorMsg is a key looked up through Messages.getClientString, and the text bound into it is
	 * the URL-encoded idName rather than the rejected id. On a bad id the 400 body is written
	 * before the exception is thrown, so callers just let it propagate.
	 */
	protected void validateUuid(final String id, final String errorMsg, final String idName, HttpServletResponse resp)
			throws TeamRepositoryException {
		if(!isValidUuid(id)) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			final String encodedId = encodeString(idName);
			final String msg = NLS.bind(com.ibm.team.process.internal.service.admin.resources.Messages.getClientString(errorMsg), encodedId, new Object[0]);
			writePlainTextResponse(resp, msg);
			throw new TeamRepositoryException(msg);
		}

	}

	public static String encodeString(String in) throws TeamRepositoryException {
		try {
			// URLEncoder turns spaces into '+', and the replacement gives path-style encoding,
			// e.g. "a b" becomes "a%20b"; a literal '+' in the input is already "%2B", so only
			// spaces are affected.
			return URLEncoder.encode(in, "UTF-8").replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
    }
    
    public static String decodeString(String in) throws TeamRepositoryException {
		try {
			// URLDecoder also turns '+' into a space, so this reverses encodeString as well as
			// form-style encoding.
			return URLDecoder.decode(in, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
    }

    protected void writeXmlResponse(HttpServletResponse resp, String result) throws TeamRepositoryException {
    	writeXmlResponse(resp, result, "application/xml;charset=UTF-8"); //$NON-NLS-1$
    }

    /**
     * The content type is set before the stream is obtained and written. The bytes are always
     * UTF-8 whatever charset contentTypeString names. The stream is closed afterwards, so only one
     * body can be written per response.
     */
    protected void writeXmlResponse(HttpServletResponse resp, String result, String contentTypeString) throws TeamRepositoryException {
    	resp.setContentType(contentTypeString); 
    	try {
    		ServletOutputStream os = resp.getOutputStream();		
    		os.write(result.getBytes("UTF-8")); //$NON-NLS-1$
    		os.flush();
    		os.close();
    	} catch (IOException e) {
    		throw new TeamRepositoryException(e);
    	}
    }

	/**
	 * Delegates to the container's error page; an IOException from sendError is wrapped as
	 * TeamRepositoryException.
	 */
	protected void sendError(HttpServletResponse resp, int errorCode, String message) throws TeamRepositoryException {
		try {
			resp.sendError(errorCode, message); 
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * The stream is closed in finally even if the write fails; an IOException from close replaces
	 * any exception thrown by the write.
	 */
	protected static void writePlainTextResponse(HttpServletResponse resp, String outputText)  throws  TeamRepositoryException {
		ServletOutputStream os = null;
    	try {
			resp.setContentType("text/plain;charset=UTF-8");
			os = resp.getOutputStream();
			os.write(outputText.getBytes("UTF-8")); //$NON-NLS-1$
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} finally {
			if(os != null){
				try {
					os.close();
				} catch (IOException e) {
					throw new TeamRepositoryException(e);
				}
			}
		}
	}
	
	/**
	 * The body is outputText; when e is non-null it is followed by a newline, e's message if
	 * present, another newline and the stack trace. Closing the PrintStream also closes the
	 * servlet stream.
	 */
	protected static void writePlainTextResponse(HttpServletResponse resp, String outputText, Exception e)  throws  TeamRepositoryException {
		PrintStream os = null;
    	try {
			resp.setContentType("text/plain;charset=UTF-8");
			os = new PrintStream(resp.getOutputStream());
			os.write(outputText.getBytes("UTF-8")); //$NON-NLS-1$
			if( e != null ) {
				os.write("\n".getBytes("UTF-8")); //$NON-NLS-1$
				
				if( e.getMessage() != null ) {
					os.write(e.getMessage().getBytes("UTF-8")); //$NON-NLS-1$
				}
				
				os.write("\n".getBytes("UTF-8")); //$NON-NLS-1$
				e.printStackTrace(os);
			}
		} catch (IOException ioEx) {
			throw new TeamRepositoryException(ioEx);
		} finally {
			if(os != null){
				os.close();
			}
		}
	}

	/**
	 * If run() throws StaleDataException every time, it runs 5 times with a 200 ms pause after
	 * each failure (including the last) and then the last exception is thrown. Any other exception
	 * escapes at once without a retry, and an interrupt during the pause is swallowed so the loop
	 * goes on.
	 */
	protected void runAsRetryable(IProcessResourceRunnable runnable) throws TeamRepositoryException {
		int tryCount = 0;
		StaleDataException lastException = null;
		while (tryCount < RETRY_MAX_TIMES) {
			try {
				tryCount++;
				runnable.run();
				return;
			} catch (StaleDataException e) {				
				lastException = e;
				try {
					Thread.sleep(200); // wait a bit before the next try
				} catch (InterruptedException ie) {
					// don't care
				}
			}

		}
		throw lastException;
	}

	/**
	 * Unit of work for runAsRetryable; it may run several times, so each run must be repeatable.
	 */
	protected interface IProcessResourceRunnable {
		public void run() throws TeamRepositoryException;
	}

}
