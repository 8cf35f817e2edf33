// Stand-in for the web UI framework's (net.galbenia.ajax) JavaScript resource: only its type name is used.
package net.galbenia.ajax.model;

public final class JavaScriptResource {

	public static final String TYPE = "text/javascript";

	private JavaScriptResource() {
	}
}
