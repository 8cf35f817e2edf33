// Stand-in for the web UI framework's (net.galbenia.ajax) host, the part that runs inside the OSGi
// framework: it asks the providers registered at the extension point below for a resource id and
// writes the resource for a render context.
package net.galbenia.ajax.internal.host;

import java.io.IOException;
import java.util.Locale;

import net.galbenia.ajax.model.RenderContext;
import net.galbenia.ajax.model.Resource;
import net.galbenia.ajax.model.ResourceProvider;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.RegistryFactory;

public final class ResourceHost {

	public static final String PROVIDERS_POINT = "net.galbenia.ajax.resourceProviders";

	private ResourceHost() {
	}

	/** Returns the resource with this id written for the base URL and locale, or null when no provider serves it. */
	public static String write(String id, String base, Locale locale) throws CoreException, IOException {
		for (IConfigurationElement element : RegistryFactory.getRegistry().getConfigurationElementsFor(PROVIDERS_POINT)) {
			Resource resource = ((ResourceProvider) element.createExecutableExtension("class")).provide(id);
			if (resource != null) {
				StringBuilder out = new StringBuilder();
				resource.write(out, new RenderContext(base, locale));
				return out.toString();
			}
		}
		return null;
	}
}
