/*
 * Turns failures met while serving a request into HTTP error responses whose body is an RDF/XML
 * error report, and turns error statuses from remote servers into typed exceptions. Each public
 * status helper pairs a fixed code with a localized message from Messages and hands either a
 * detail string or a cause to error. error builds the report through errorReport, sets the status,
 * and writes the body with writeErrorReport. handleUnknownException and handleJfsHttpException
 * pick a helper by exception type, falling back to 500, while handleJfsErrorResponse goes the
 * other way, from a remote status to an exception. Once a helper returns, the response output
 * stream has been closed, so a second helper call cannot add to the body.
 */
package com.ibm.team.process.internal.service.jfs.utils;

import com.ibm.team.jfs.app.error.IErrorReport;
import com.ibm.team.jfs.app.error.ReportFactory;
import com.ibm.team.jfs.app.http.HttpBadRequestException;
import com.ibm.team.jfs.app.http.HttpConflictException;
import com.ibm.team.jfs.app.http.HttpForbiddenException;
import com.ibm.team.jfs.app.http.HttpGoneException;
import com.ibm.team.jfs.app.http.HttpInternalServerErrorException;
import com.ibm.team.jfs.app.http.HttpNotFoundException;
import com.ibm.team.jfs.app.http.HttpPreconditionFailedException;
import com.ibm.team.jfs.app.http.HttpUnauthorizedException;
import com.ibm.team.jfs.app.http.HttpUnsupportedMediaTypeException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.oauth.OAuthInvalidConsumerKeyException;
import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;
import com.ibm.team.jfs.app.oauth.OAuthInvalidSignatureException;
import com.ibm.team.jfs.app.oauth.OAuthTokenRequestFailedException;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.eclipse.osgi.util.NLS;

public class ErrorUtils {
	
	/**
	 * Wraps a commons-logging Log; only the two internalError overloads use it, and only at debug
	 * level.
	 */
	private static final ServiceLogger logger = new ServiceLogger(LogFactory.getLog(ErrorUtils.class));

	/**
	 * In each overload pair the String form puts the text into the report as its detailed message,
	 * while the Throwable form nests a second report built from the exception (see errorReport).
	 */
	public static void unauthorizedUser(HttpServletRequest req, HttpServletResponse resp, Throwable t) throws TeamRepositoryException {
		error(req, resp, 401, Messages.getClientString("UNAUTHORIZED_USER"), null, t); //$NON-NLS-1$
	}
	
	public static void unauthorizedUser(HttpServletRequest req, HttpServletResponse resp, String detailedmessage) throws TeamRepositoryException {
		error(req, resp, 401, Messages.getClientString("UNAUTHORIZED_USER"), detailedmessage, null); //$NON-NLS-1$
	}

	/**
	 * The internalError overloads are the only helpers that log before responding; every other
	 * status is answered without a log entry.
	 */
	public static void internalError(HttpServletRequest req, HttpServletResponse resp, Throwable t) throws TeamRepositoryException {	
		logger.debug("Internal Error", t);
		error(req, resp, 500, Messages.getClientString("INTERNAL_ERROR"), null, t); //$NON-NLS-1$
	}

	public static void internalError(HttpServletRequest req, HttpServletResponse resp, String detailedmessage) throws TeamRepositoryException {
		logger.debug("Internal Error: " + detailedmessage); //$NON-NLS-1$
		error(req, resp, 500, Messages.getClientString("INTERNAL_ERROR"), detailedmessage, null); //$NON-NLS-1$
	}
	
	public static void badRequest(HttpServletRequest req, HttpServletResponse resp, String detailedmessage) throws TeamRepositoryException {
		error(req, resp, 400, Messages.getClientString("BAD_REQUEST"), detailedmessage, null); //$NON-NLS-1$
	}

	public static void badRequest(HttpServletRequest req, HttpServletResponse resp, Throwable t) throws TeamRepositoryException {
		error(req, resp, 400, Messages.getClientString("BAD_REQUEST"), null, t); //$NON-NLS-1$
	}

	public static void notFound(HttpServletRequest req, HttpServletResponse resp, String detailedmessage) throws TeamRepositoryException {
		error(req, resp, 404, Messages.getClientString("NOT_FOUND"), detailedmessage, null); //$NON-NLS-1$
	}
	
	public static void notFound(HttpServletRequest req, HttpServletResponse resp, Throwable t) throws TeamRepositoryException {
		error(req, resp, 404, Messages.getClientString("NOT_FOUND"), null, t); //$NON-NLS-1$
	}

	public static void unsupportedMediaType(HttpServletRequest req, HttpServletResponse resp, String detailedmessage) throws TeamRepositoryException {
		error(req, resp, 415, Messages.getClientString("UNSUPPORTED_MEDIA_TYPE"), detailedmessage, null); //$NON-NLS-1$
	}
	
	public static void unsupportedMediaType(HttpServletRequest req, HttpServletResponse resp, Throwable t) throws TeamRepositoryException {
		error(req, resp, 415, Messages.getClientString("UNSUPPORTED_MEDIA_TYPE"), null, t); //$NON-NLS-1$
	}

	public static void forbidden(HttpServletRequest req, HttpServletResponse resp, String detailedmessage) throws TeamRepositoryException {
		error(req, resp, 403, Messages.getClientString("FORBIDDEN"), detailedmessage, null); //$NON-NLS-1$
	}
	
	public static void forbidden(HttpServletRequest req, HttpServletResponse resp, Throwable t) throws TeamRepositoryException {
		error(req, resp, 403, Messages.getClientString("FORBIDDEN"), null, t); //$NON-NLS-1$
	}

	public static void conflict(HttpServletRequest req, HttpServletResponse resp, String detailedmessage) throws TeamRepositoryException {
		error(req, resp, 409, Messages.getClientString("CONFLICT"), detailedmessage, null); //$NON-NLS-1$
	}
	
	public static void conflict(HttpServletRequest req, HttpServletResponse resp, Throwable t) throws TeamRepositoryException {
		error(req, resp, 409, Messages.getClientString("CONFLICT"), null, t); //$NON-NLS-1$
	}
	
	public static void gone(HttpServletRequest req, HttpServletResponse resp, String detailedmessage) throws TeamRepositoryException {
		error(req, resp, 410, Messages.getClientString("GONE"), detailedmessage, null); //$NON-NLS-1$
	}

	public static void gone(HttpServletRequest req, HttpServletResponse resp, Throwable t) throws TeamRepositoryException {
		error(req, resp, 410, Messages.getClientString("GONE"), null, t); //$NON-NLS-1$
	}

	public static void preconditionFailed(HttpServletRequest req, HttpServletResponse resp, String detailedmessage) throws TeamRepositoryException {
		error(req, resp, 412, Messages.getClientString("PRECONDITION_FAILED"), detailedmessage, null); //$NON-NLS-1$
	}

	public static void preconditionFailed(HttpServletRequest req, HttpServletResponse resp, Throwable t) throws TeamRepositoryException {
		error(req, resp, 412, Messages.getClientString("PRECONDITION_FAILED"), null, t); //$NON-NLS-1$
	}
	
	/**
	 * No branch of handleJfsHttpException leads to 503, so only direct calls produce it.
	 */
	public static void serviceUnavailable(HttpServletRequest req, HttpServletResponse resp, String detailedmessage) throws TeamRepositoryException {
		error(req, resp, 503, Messages.getClientString("SERVICE_UNAVAILABLE"), detailedmessage, null); //$NON-NLS-1$
	}

	public static void serviceUnavailable(HttpServletRequest req, HttpServletResponse resp, Throwable t) throws TeamRepositoryException {
		error(req, resp, 503, Messages.getClientString("SERVICE_UNAVAILABLE"), null, t); //$NON-NLS-1$
	}
	
	/**
	 * Throws only for the nine listed statuses and returns normally for any other, including 2xx,
	 * 3xx and unlisted codes such as 406. Example: a remote 404 becomes HttpNotFoundException
	 * carrying just the reason phrase, whereas a remote 503 becomes
	 * HttpInternalServerErrorException with a message built from the whole status line.
	 */
	public static void handleJfsErrorResponse(HttpResponse response) throws JfsHttpException {
		int sc = response.getStatusLine().getStatusCode();
		String message = response.getStatusLine().getReasonPhrase();
		// Six codes (500, 400, 405, 415, 501, 503) collapse into one internal-error exception, so
		// when handleJfsHttpException later handles it the client gets 500 rather than the remote
		// code.
		if (sc == HttpStatus.SC_INTERNAL_SERVER_ERROR || sc == HttpStatus.SC_BAD_REQUEST || sc == HttpStatus.SC_METHOD_NOT_ALLOWED ||
				sc == HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE || sc == HttpStatus.SC_NOT_IMPLEMENTED || sc == HttpStatus.SC_SERVICE_UNAVAILABLE) {
			// NLS.bind fills the message's first argument with the full status line, for example
			// protocol, code and reason phrase together.
			throw new HttpInternalServerErrorException(NLS.bind(Messages.getClientString("REMOTE_SERVER_RESPONDED_WITH"), response.getStatusLine().toString()));
		} else if (sc == HttpStatus.SC_UNAUTHORIZED) {
			throw new HttpUnauthorizedException(message);
		} else if (sc == HttpStatus.SC_FORBIDDEN) {
			throw new HttpForbiddenException(message);
		} else if (sc == HttpStatus.SC_NOT_FOUND) {
			throw new HttpNotFoundException(message);
		} else if (sc == HttpStatus.SC_CONFLICT) {
			throw new HttpConflictException(message);
		} else if (sc == HttpStatus.SC_GONE) {
			throw new HttpGoneException(message);
		} else if (sc == HttpStatus.SC_PRECONDITION_FAILED) {
			throw new HttpPreconditionFailedException(message);
		}
	}
	
	/**
	 * The first matching instanceof wins, so moving a branch matters whenever one of these
	 * exception types extends another. OAuth token and signature errors are answered as 401;
	 * consumer-key and token-request failures as 500.
	 */
	public static void handleJfsHttpException(HttpServletRequest req, HttpServletResponse resp, JfsHttpException e) throws TeamRepositoryException {
    	if (e instanceof HttpBadRequestException) {
    		ErrorUtils.badRequest(req, resp, e);
    	} else if (e instanceof HttpUnauthorizedException || e instanceof OAuthInvalidOrExpiredTokenException || e instanceof OAuthInvalidSignatureException) {
    		ErrorUtils.unauthorizedUser(req, resp, e);
    	} else if (e instanceof HttpForbiddenException) {
    		ErrorUtils.forbidden(req, resp, e);
    	} else if (e instanceof HttpNotFoundException) {
    		ErrorUtils.notFound(req, resp, e);
    	} else if (e instanceof HttpConflictException) {
    		ErrorUtils.conflict(req, resp, e);
    	} else if (e instanceof HttpGoneException) {
    		ErrorUtils.gone(req, resp, e);
    	} else if (e instanceof HttpUnsupportedMediaTypeException) {
    		ErrorUtils.unsupportedMediaType(req, resp, e);
    	} else if (e instanceof HttpInternalServerErrorException || e instanceof OAuthInvalidConsumerKeyException || e instanceof OAuthTokenRequestFailedException) {
    		ErrorUtils.internalError(req, resp, e);
    	} else if (e instanceof HttpPreconditionFailedException) {
    		// Any other JfsHttpException falls through to the final internal-error branch below.
    		ErrorUtils.preconditionFailed(req, resp, e);
    	} else {
    		// An exception matching none of these branches is reported as an internal error.
    		ErrorUtils.internalError(req, resp, e);
    	}
	}
	
	/**
	 * Catch-all entry point: anything that is not a JfsHttpException, runtime exceptions included,
	 * becomes a 500 response and is logged at debug.
	 */
	public static void handleUnknownException(HttpServletRequest req, HttpServletResponse resp, Throwable t) throws TeamRepositoryException {
		if (t instanceof JfsHttpException) {
			handleJfsHttpException(req, resp, (JfsHttpException)t);
		} else {
			ErrorUtils.internalError(req, resp, t);
		}
	}
	
	/**
	 * The status is set before the body is written because a servlet response's status can no
	 * longer change once its output has been committed.
	 */
	private static void error(HttpServletRequest req, HttpServletResponse resp, int status, String message, String detailedmessage, Throwable t) throws TeamRepositoryException {
        IErrorReport error = errorReport(status, message, detailedmessage, t);
        resp.setStatus(status);
        writeErrorReport(error, resp);	
	}
	
    private static void writeErrorReport(IErrorReport error, HttpServletResponse response) throws TeamRepositoryException {
    	ServletOutputStream outputStream = null;
    	ByteArrayOutputStream os = null;
        try {
        	try {
		        os = new ByteArrayOutputStream();
		        // Rendering into a memory buffer first means a failure while rendering happens
		        // before any header or byte reaches the client.
		        error.render(IErrorReport.Representation.RDF_XML, os);
		        // The buffer is decoded and re-encoded with UTF-8 on both sides, so the bytes sent
		        // match the rendered ones for valid UTF-8 output.
		        String errorMessage = os.toString("UTF-8");
		        response.setHeader("Content-Type", "application/rdf+xml");
		        outputStream = response.getOutputStream();
		        outputStream.write(errorMessage.getBytes("UTF-8"));
        	} finally {
        		if (os != null) {
        			os.close();
        		}
        		// Closing the servlet stream ends the response body, which is why a later write to
        		// this response would fail.
        		if (outputStream != null) {
        			outputStream.close();
        		}
        	}
        } catch (IOException e) {
			// Any IOException from rendering, writing or closing is wrapped in
			// TeamRepositoryException, the only checked exception the public helpers declare.
			throw new TeamRepositoryException(e);
        }
    }

	/**
	 * Picks the report shape by precedence: a non-empty detail string, then a cause, then the bare
	 * message. Example: notFound(req, resp, "") has an empty detail and a null cause, so it
	 * reaches the last branch and the report carries only the NOT_FOUND text.
	 */
	private static IErrorReport errorReport(int status, String message,
			String detailedmessage, Throwable t) {
		IErrorReport error = null;
		if (detailedmessage != null && detailedmessage.length() > 0) {
			error = ReportFactory.createErrorReport(status, message);
			error.setDetailedMessage(detailedmessage);
		} else if (t != null) {
			// The cause gets its own report with the same status, nested under the localized
			// top-level message.
			IErrorReport cause = ReportFactory.createErrorReport(status, t);
			error = ReportFactory.createErrorReport(status, message, cause);
		} else  {
			error = ReportFactory.createErrorReport(status, message);
		}
		return error;
	}

}
