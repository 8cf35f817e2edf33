// Stand-in for the web UI framework's (net.galbenia.ajax) resource provider: the host asks each
// registered provider for a resource by id. Called members only.
package net.galbenia.ajax.model;

public abstract class ResourceProvider {

	/** Returns the resource with this id, or null when this provider does not serve it. */
	public abstract Resource provide(String id);
}
