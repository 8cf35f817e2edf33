/*
 * Streams an image file from an OSGi bundle to the client, taking the bundle id and entry path
 * from query parameters. A bundle or entry that cannot be found falls back to the process service
 * bundle's missing image. Content whose type is not an image is refused.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class ProcessImagesResource extends AbstractResource {

	public static final String IMAGES_SEGMENT = "images"; //$NON-NLS-1$
	
	public static final String BUNDLE_ID_PARAMETER = "bundleId"; //$NON-NLS-1$
	public static final String BUNDLE_PATH_PARAMETER = "bundlePath"; //$NON-NLS-1$

	/**
	 * Matches only the single-segment URI "images".
	 */
	public static boolean isResource(String[] uriSegments) {
		if (uriSegments.length == 1 && uriSegments[0].equals(IMAGES_SEGMENT)) {
			return true;
		}

		return false;
	}

	@Override
	public void get(String relativeUri, HttpServletRequest request,
			HttpServletResponse response, IRestServiceContext context)
			throws TeamRepositoryException {

		String bundleId = request.getParameter(BUNDLE_ID_PARAMETER);
		// Both parameters are required; either one absent gives 400 before any bundle lookup.
		if (bundleId == null) {
			sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Missing parameter '" + BUNDLE_ID_PARAMETER + "'.");
			return;
		}

		String bundlePath = request.getParameter(BUNDLE_PATH_PARAMETER);
		if (bundlePath == null) {
			sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Missing parameter '" + BUNDLE_PATH_PARAMETER + "'.");
			return;
		}
		
		Bundle bundle = Platform.getBundle(bundleId);
		URL url = bundle != null ? bundle.getEntry(bundlePath) : null;
		// Reached when the bundle id is unknown or the bundle has no entry at the path.
		if (url == null) {
			// Fall back to the "missing" image of the process service bundle
			bundle = Platform.getBundle("com.ibm.team.process.service"); //$NON-NLS-1$
			url = bundle.getEntry("/images/missing.gif"); //$NON-NLS-1$
		}
		
		// Only when the fallback image entry is also absent does the client get 404.
		if (url == null) {
			sendError(response, HttpServletResponse.SC_NOT_FOUND, "No image found for '" + bundleId + "' and '" + bundlePath + "'.");
			return;
		}
		
		try {
			URLConnection connection = url.openConnection();
			
			String contentType = connection.getContentType();
			// The type is lower-cased with the English locale, so "IMAGE/PNG" passes; a null or
			// non-image type gives 415.
			if (contentType == null || !contentType.toLowerCase(Locale.ENGLISH).startsWith("image/")) {
				sendError(response, HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, "Only image files can be retrieved.");	
				return;
			}
			
			response.setContentType(contentType);
			InputStream in = connection.getInputStream();
			OutputStream out = response.getOutputStream();
			byte[] buf = new byte[4098];
			int len;
			// Copies in chunks of up to 4098 bytes until read returns zero or -1 at end of stream.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (IOException e) {
			// Any I/O failure while opening or copying is reported as 500 with the exception
			// message.
			sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
}
