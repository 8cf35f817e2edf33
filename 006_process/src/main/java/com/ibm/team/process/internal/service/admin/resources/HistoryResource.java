/*
 * Serves a paged history of a process area over GET. validRequestParameters first runs the
 * inherited checks and then, for GET only, rejects bad paging and start-time parameters with a 400
 * and a plain-text message. doGet parses the same parameters again, uses defaults when they are
 * missing, and hands everything to the shared ItemHistory instance, which builds the
 * representation. isResource uses the same segment layout as the admins resource, with "history"
 * at index 2 or 4.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.service.history.ItemHistory;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.DateUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The history resource interface implementation.
 */
public class HistoryResource extends AbstractProcessAreaResource {
    
	private static final int EXPECTED_SEGMENTS_PROJECT_AREA_BASED = 3;
	private static final int EXPECTED_SEGMENTS_TEAM_AREA_BASED = 5;
    
	public final static String HISTORY_SEGMENT = "history"; //$NON-NLS-1$
	
	/**
	 * Used when pageSize or pageNumber is missing or not a number: 20 entries, first page.
	 */
	private static final int DEFAULT_PAGE_SIZE = 20;
	private static final int DEFAULT_PAGE_NUMBER = 0;
	
	public static final String REQUEST_PARAM_PAGE_SIZE = "pageSize"; //$NON-NLS-1$
	public static final String REQUEST_PARAM_PAGE_NUMBER = "pageNumber"; //$NON-NLS-1$
	public static final String REQUEST_PARAM_START_TIME = "startTime"; //$NON-NLS-1$
	/**
	 * Both flags are read with Boolean.parseBoolean, so each is false unless given as "true".
	 */
	public static final String REQUEST_PARAM_EXPLAIN_EMPTY = "explainEmptyHistory"; //$NON-NLS-1$
	public static final String REQUEST_PARAM_EXPLAIN_ALL = "explainAllHistory"; //$NON-NLS-1$

    public static boolean isResource(String[] segments)
    {
          if (segments.length == EXPECTED_SEGMENTS_PROJECT_AREA_BASED && segments[2].equals(HISTORY_SEGMENT))
          {
                return true;
          }
          if (segments.length == EXPECTED_SEGMENTS_TEAM_AREA_BASED && segments[4].equals(HISTORY_SEGMENT))
          {
                return true;
          }
          return false;
    }
    
	@Override
	protected boolean validRequestParameters(HttpServletRequest request, HttpServletResponse response, IRestServiceContext context) throws TeamRepositoryException {
		
		// The inherited checks come first; if they fail, their response is kept and nothing here
		// runs.
		if (!super.validRequestParameters(request, response, context)) {
			return false;
		}
		
		// Other HTTP methods skip these checks and pass through.
		if (HttpConstants.HttpMethod.GET.name().equals(request.getMethod())){

			String requestParam = request.getParameter(REQUEST_PARAM_PAGE_SIZE);
			if (requestParam!=null) {
				boolean validValue = false;
				try {
					int pageSize = Integer.parseInt(requestParam);
					// Zero is rejected: "0" gives a 400, while "5" passes.
					validValue = pageSize > 0;
				} catch (NumberFormatException e) {
					// ignore
				}
				
				if (!validValue) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST); // 400
					// encode the user input to avoid XSS
					String encodedRequestParam = encodeString(requestParam);
					writePlainTextResponse(response, NLS.bind("The request parameter \"{0}\" has an invalid value of \"{1}\". It must be an integer greater then zero.", REQUEST_PARAM_PAGE_SIZE, encodedRequestParam));
					return false;
				}
			}

			requestParam = request.getParameter(REQUEST_PARAM_PAGE_NUMBER);
			if (requestParam!=null) {
				boolean validValue = false;
				try {
					int pageNumber = Integer.parseInt(requestParam);
					// Unlike pageSize, zero is allowed here: "0" passes and "-1" gives a 400.
					validValue = pageNumber >= 0;
				} catch (NumberFormatException e) {
					// ignore
				}
				
				if (!validValue) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST); // 400
					// encode the user input to avoid XSS
					String encodedRequestParam = encodeString(requestParam);
					writePlainTextResponse(response, NLS.bind("The request parameter \"{0}\" has an invalid value of \"{1}\". It must be an integer greater or equal to zero.", REQUEST_PARAM_PAGE_NUMBER, encodedRequestParam));
					return false;
				}
			}

			requestParam = request.getParameter(REQUEST_PARAM_START_TIME);
			if (requestParam!=null) {
				try {
					// Parsed only to check the format; the result is dropped and parsed again in
					// doGet.
					DateUtils.parseTimeRFC3339(requestParam);
				} catch (ParseException e) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST); // 400
					// encode the user input to avoid XSS
					String encodedRequestParam = encodeString(requestParam);
					writePlainTextResponse(response, NLS.bind("The request parameter \"{0}\" has an invalid value of \"{1}\". It must be a RFC3339 format date/time.", REQUEST_PARAM_START_TIME, encodedRequestParam));
					return false;
				}
			}
		}

		return true;
	}

	@Override
	protected AbstractRepresentation doGet(Map<String, Object> requestProperties, HttpServletRequest req, HttpServletResponse resp, IRestServiceContext context) throws TeamRepositoryException {

		IProcessArea processArea = (IProcessArea) requestProperties.get("processArea");//$NON-NLS-1$
		// A missing or non-numeric value falls back to the default, e.g. "abc" gives 20.
		int pageSize = parseIntParameter(req, REQUEST_PARAM_PAGE_SIZE, DEFAULT_PAGE_SIZE);
		int pageNumber = parseIntParameter(req, REQUEST_PARAM_PAGE_NUMBER, DEFAULT_PAGE_NUMBER);
		// Null when the parameter is missing or not valid RFC 3339.
		Date startTime = parseDateParameter(req, REQUEST_PARAM_START_TIME);
		boolean explainEmpty = Boolean.parseBoolean(req.getParameter(REQUEST_PARAM_EXPLAIN_EMPTY));
		boolean explainAll = Boolean.parseBoolean(req.getParameter(REQUEST_PARAM_EXPLAIN_ALL));

		return ItemHistory.INSTANCE.historyRequest(
			processArea,
			pageSize,
			pageNumber,
			startTime,
			explainEmpty,
			explainAll,
			context);
	}

	/**
	 * Returns the default when the parameter is missing or Integer.parseInt fails; range is not
	 * checked here, so "-3" comes back as -3.
	 */
	private static int parseIntParameter(HttpServletRequest request, String key, int defaultValue) {
		int value = defaultValue;
		String valueString = request.getParameter(key);
		if (valueString != null) {
			try {
				value = Integer.parseInt(valueString);
			} catch (NumberFormatException e) {
				// fall back to default value
			}
		}
		return value;
	}
	
	/**
	 * Returns null when the parameter is missing or cannot be parsed, so callers must handle a
	 * missing start time.
	 */
	private static Date parseDateParameter(HttpServletRequest request, String key) {
		Date value = null;
		String valueString = request.getParameter(key);
		if (valueString != null) {
			try {
				value = DateUtils.parseTimeRFC3339(valueString);
			} catch (ParseException e) {
				// fall back to null
			}
		}
		return value;
	}
}
