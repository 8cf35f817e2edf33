// Stand-in for the web UI framework's (net.galbenia.ajax) resource: a typed, named piece of output
// that the host has written into the page for a render context. Called members only.
package net.galbenia.ajax.model;

import java.io.IOException;

public abstract class Resource {

	protected final String type;
	protected final String id;

	protected Resource(String type, String id) {
		this.type = type;
		this.id = id;
	}

	public abstract void write(Appendable os, RenderContext context) throws IOException;
}
