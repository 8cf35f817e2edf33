/*
 * Base class for the resources that AbstractProcessRestService dispatches to; every HTTP method
 * answers 405 Method Not Allowed until a subclass overrides it. It also provides helpers for
 * subclasses: XML parsing and XPath lookup, UUID validation, URL encoding and decoding, and
 * writers for XML, JSON and plain-text bodies. It further offers a retry loop for stale-data
 * conflicts and URL building. The validation helpers set a 400 status and write and close the body
 * before throwing. As a result, the dispatcher's generic handler finds the response committed and
 * leaves it unchanged.
 */
package com.ibm.team.process.internal.service.rest;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.process.internal.common.util.XMLUtil;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.internal.service.util.ErrorUtil;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public abstract class AbstractResource {
    protected static final int				QUERY_PAGE_SIZE		= 100;
	/**
	 * The maximum number of attempts made by runAsRetryable, counting the first one.
	 */
	protected static final int				RETRY_MAX_TIMES	= 5;
    
    /**
     * The work unit for runAsRetryable. It can run up to RETRY_MAX_TIMES times, so each run must
     * be repeatable from the start.
     */
    protected interface IProcessResourceRunnable {
    	public void run() throws TeamRepositoryException;
    }
    
    /**
     * Handle a GET request on this resource. Subclasses of AbstractResource that do not support GET should not override this method.
     * @param relativePath The URI for the request relative to the start of the resource
     * @param request The HTTP request entity
     * @param response The HTTP response entity
     * @param context The context for the service request
     */
	public void get(String relativePath, HttpServletRequest request, final HttpServletResponse response, IRestServiceContext context) throws TeamRepositoryException {
		response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}
    
    /**
     * Like get, the remaining methods answer 405 unless a subclass overrides them. They receive
     * the context typed as IServiceContext, whereas get receives IRestServiceContext.
     */
    public void post(String relativePath, HttpServletRequest request, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
		response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	public void put(String relativePath, HttpServletRequest request, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
		response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}
    
    public void delete(String relativePath, HttpServletRequest request, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
		response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}
    
    public void head(String relativePath, HttpServletRequest request, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
		response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	
	protected Document getXmlDocument(InputStream inputStream) throws TeamRepositoryException {
		return XMLUtil.getXmlDocument(inputStream);
	}

	protected NodeList getNodes(Document attributesDocument, String xpath)
			throws XPathExpressionException {
		return XMLUtil.getNodes(attributesDocument, xpath);
	}
	
	/**
	 * On failure, this method has already filled the response with 400 and the exception's
	 * localized message before it rethrows. Callers therefore only need to stop processing.
	 */
	protected String getOwningApplicationKey(HttpServletRequest request, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
		try {
			return ApplicationVisibilityUtil.getOwningApplicationKey(request, context);
		} catch (TeamRepositoryException e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, e.getLocalizedMessage());
            throw e;
		}
	}
	
	/**
	 * A string is valid exactly when UUID.valueOf accepts it. Anything that UUID.valueOf rejects
	 * with IllegalArgumentException counts as invalid.
	 */
	protected boolean isValidUuid(String namespaceId) {
		try {
			UUID.valueOf(namespaceId);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}


	/**
	 * Takes the message template directly, whereas validateUuid takes a message key. For an
	 * invalid UUID it sets 400, writes the bound message as the body and throws that message; a
	 * valid UUID leaves the response untouched.
	 */
	protected void validateUuid2(String uuid, String messageTemplate, String messageValue, HttpServletResponse response) throws TeamRepositoryException {
		if (!isValidUuid(uuid)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			// The offending value passes through encodeString before it is inserted into the
			// message.
			String partString = encodeString(messageValue);
			String text = com.ibm.team.repository.common.util.NLS.bind(messageTemplate, partString);
            writePlainTextResponse(response, text);
	    	throw new TeamRepositoryException(text);
		}
	}
	
	protected void validateUuid(String uuid, String messageKey, String messageValue, HttpServletResponse response) throws TeamRepositoryException {
		if (!isValidUuid(uuid)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			String partString = encodeString(messageValue);
			// The key is resolved in the admin resources bundle, not in this package's Messages.
			String text = NLS.bind(com.ibm.team.process.internal.service.admin.resources.Messages.getClientString(messageKey), partString);
            writePlainTextResponse(response, text);
	    	throw new TeamRepositoryException(text);
		}
	}


	public static String encodeString(String partString) throws TeamRepositoryException {
		try {
			return ErrorUtil.encodeString(partString);
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
	}


	/**
	 * Decodes form-encoded text as UTF-8, so both "a%20b" and "a+b" become "a b".
	 */
	public static String decodeString(String stringToDecode) throws TeamRepositoryException {
		try {
			return URLDecoder.decode(stringToDecode, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
	}

	
	protected void writeXmlResponse(HttpServletResponse response, String xmlString) throws TeamRepositoryException {
		writeXmlResponse(response, xmlString, "application/xml;charset=UTF-8"); //$NON-NLS-1$
	}

	protected void writeXmlResponse(HttpServletResponse response, String xmlString, String contentTypeString) throws TeamRepositoryException {
		// The content type has to be set before any bytes are written. Closing the stream below
		// commits the response, after which the status and headers are fixed.
		response.setContentType(contentTypeString);
        try {
            ServletOutputStream outputStream = response.getOutputStream();
		    outputStream.write(xmlString.getBytes("UTF-8")); //$NON-NLS-1$
		    outputStream.flush();
		    outputStream.close();
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
	}

	protected void sendError(HttpServletResponse response, int status, String msg) throws TeamRepositoryException {
		try {
			// Lets the container produce the error response instead of writing the body here.
			// IOException is wrapped so callers deal only with TeamRepositoryException.
			response.sendError(status, msg);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	protected static void writePlainTextResponse(HttpServletResponse response, String plainTextString) throws TeamRepositoryException {
		ServletOutputStream outputStream = null;
		try {
			response.setContentType("text/plain;charset=UTF-8"); //$NON-NLS-1$
            outputStream = response.getOutputStream();
		    outputStream.write(plainTextString.getBytes("UTF-8")); //$NON-NLS-1$
		} catch (IOException e) {
            throw new TeamRepositoryException(e);
        } finally {
            if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					throw new TeamRepositoryException(e);
				}
			}
        }
	}
	
	protected static void writeJsonResponse(HttpServletResponse response, JSONObject json) throws TeamRepositoryException {
		ServletOutputStream outputStream = null;
		try {
			response.setContentType("application/json;charset=UTF-8"); //$NON-NLS-1$
            outputStream = response.getOutputStream();
		    // Serializes the whole object with toString and writes it as UTF-8 bytes in a single
		    // call.
		    outputStream.write(json.toString().getBytes("UTF-8")); //$NON-NLS-1$
		} catch (IOException e) {
            throw new TeamRepositoryException(e);
        } finally {
            if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					throw new TeamRepositoryException(e);
				}
			}
        }
	}

	/**
	 * Same as the JSONObject overload, for a top-level array.
	 */
	protected static void writeJsonResponse(HttpServletResponse response, JSONArray json) throws TeamRepositoryException {
		ServletOutputStream outputStream = null;
		try {
			response.setContentType("application/json;charset=UTF-8"); //$NON-NLS-1$
            outputStream = response.getOutputStream();
		    outputStream.write(json.toString().getBytes("UTF-8")); //$NON-NLS-1$
		} catch (IOException e) {
            throw new TeamRepositoryException(e);
        } finally {
            if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					throw new TeamRepositoryException(e);
				}
			}
        }
	}

	/**
	 * Writes the message together with the exception through ErrorUtil. Unlike the two-argument
	 * overload, it does not set a content type or close the stream.
	 */
	protected static void writePlainTextResponse(HttpServletResponse response, String message, Exception originalException) throws TeamRepositoryException {
		try {
			ErrorUtil.writeError(response.getOutputStream(), message, originalException);
		} catch (IOException ex) {
			throw new TeamRepositoryException(ex);
		}
	}

	protected void runAsRetryable(IProcessResourceRunnable runnable) throws TeamRepositoryException {
		int i = 0;
		StaleDataException staleException = null;
		// For example, two stale failures followed by a success run the body three times and then
		// return. Five stale failures in a row rethrow the fifth, after five 200 ms pauses.
		while (i < RETRY_MAX_TIMES) {
			try {
				i++;
				runnable.run();
				return;
			} catch (final StaleDataException e) {
				staleException = e;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
				}
			}
		}
		throw staleException;
	}


	protected static String appendSegments(String url, String... segments) {
		if (url.endsWith("/")) { //$NON-NLS-1$
			url = url.substring(0, url.length() - 1);
		}
		for (int i = 0; i < segments.length; i++) {
			url += '/' + segments[i];
		}
		return url;
	}

}
