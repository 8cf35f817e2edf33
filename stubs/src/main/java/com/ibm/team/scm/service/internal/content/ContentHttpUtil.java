/*
 * Stand-in for the SCM server's ContentHttpUtil (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.content;

import java.io.IOException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.VersionedContentDeleted;

/** Error responses of the content services. */
public class ContentHttpUtil {

    private ContentHttpUtil() {
    }

    public static void sendError(HttpServletResponse response, int status, String message) throws IOException {
        if (message == null) {
            response.sendError(status);
        } else {
            response.sendError(status, message);
        }
    }

    /** Answers with the status that fits the exception (not found, forbidden, else server error) and its message. */
    public static void serializeError(HttpServletRequest request, HttpServletResponse response, String repositoryURL, Exception e) throws IOException {
        int status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        if (e instanceof ItemNotFoundException || e instanceof VersionedContentDeleted) {
            status = HttpServletResponse.SC_NOT_FOUND;
        } else if (e instanceof PermissionDeniedException || e instanceof VersionablePermissionDeniedException) {
            status = HttpServletResponse.SC_FORBIDDEN;
        }
        serializeError(request, response, repositoryURL, status, e.getMessage());
    }

    public static void serializeError(HttpServletRequest request, HttpServletResponse response, String repositoryURL, int status, String message)
            throws IOException {
        if (response.isCommitted()) {
            return;
        }
        response.resetBuffer();
        response.setStatus(status);
        response.setContentType("text/plain; charset=UTF-8"); //$NON-NLS-1$
        response.getWriter().write(message == null ? "" : message); //$NON-NLS-1$
    }
}
