// Stand-in for the web UI framework's (net.galbenia.ajax) render context: the base URL of the
// application and the locale of the request that a resource is written for.
package net.galbenia.ajax.model;

import java.util.Locale;

public class RenderContext {

	public final String base;
	public final Locale locale;

	public RenderContext(String base, Locale locale) {
		this.base = base;
		this.locale = locale;
	}
}
