/*
 * Serves files packed in server bundles as TeamContent. get maps the request URI to a bundle file,
 * then wraps the file's stream with its size and last-modified time, an XML media type and no line
 * delimiter. put is not supported and always throws. getLocalURL reads the URL path: it drops the
 * first segment, takes the next one as the bundle id and uses the rest as the path inside that
 * bundle. It looks for a locale-specific variant before the plain file.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.internal.common.service.IBundleFileContentService;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ClientMessages;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

public class BundleFileContentService
        extends AbstractService
        implements IBundleFileContentService {

	public TeamContent get(String userUri) throws IOException, TeamRepositoryException {
		URL localURL = getLocalURL(userUri);
		// When no file matches in any locale or by default, FileNotFoundException reports the URI
		// and the public repository URL.
		if (localURL == null) {
            throw new FileNotFoundException(NLS.bind(Messages.getClientString("ProcessExtensionsSchemaContentService.0"), userUri, //$NON-NLS-1$
                    getPublicRepositoryURL()));
        }

        URLConnection connection = localURL.openConnection();

        InputStream inputStream = connection.getInputStream();
        if (inputStream != null) {
            TeamContent fileContent = new TeamContent();
            // URLConnection gives -1 when the length is unknown, and that value is stored as the
            // size.
            fileContent.setSize((int) connection.getContentLength());
            fileContent.setInputStream(inputStream);
            // URLConnection gives 0 when the time is unknown, which gives a timestamp at the
            // epoch.
            fileContent.setLastModified(new Timestamp(connection.getLastModified()));
            fileContent.setMediaType("application/xml"); //$NON-NLS-1$
            fileContent.setLineDelimiter(LineDelimiter.LINE_DELIMITER_NONE);
            // The URI as requested is kept as the alternative URI.
            fileContent.setAlternativeURI(userUri);
            return fileContent;
        }
        throw new IOException(NLS.bind(Messages.getClientString("ProcessExtensionsSchemaContentService.2"), localURL.toString())); //$NON-NLS-1$
	}

	public void put(TeamContent content) throws IOException, TeamRepositoryException {
		// The UnsupportedOperationException is wrapped so callers see only the declared exception
		// types.
		throw new TeamRepositoryException(new UnsupportedOperationException());
	}

	private URL getLocalURL(String userUri) throws MalformedURLException {
		// Example: the path /res/b.id/dir/f.xml gives the bundle id b.id and the bundle path
		// dir/f.xml.
		IPath path = Path.fromOSString(new URL(userUri).getPath());
		path = path.removeFirstSegments(1);
		String bundleId = path.segment(0);
		path = path.removeFirstSegments(1);
		// Prefer a localized variant for the client locales, then fall back to the default file
		for (Enumeration<Locale> enumeration = ClientMessages.getLocales(); enumeration.hasMoreElements();) {
            Locale locale = enumeration.nextElement();
            Map<String, String> nlMap = new HashMap<String, String>();
            nlMap.put("$nl$", locale.toString()); //$NON-NLS-1$
            // The "$nl$" entry in the path is replaced by the locale string; locales are tried in
            // the order getLocales returns them.
            URL localURL = FileLocator.find(bundleId, path, nlMap);
            if (localURL != null) {
            	return localURL;
            }
        }
		return FileLocator.find(bundleId, path);
	}

}
