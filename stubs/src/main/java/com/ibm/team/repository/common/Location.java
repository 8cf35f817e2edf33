/*
 * Stand-in for the repository server's item location (host code that can't be had): the URI under
 * which an item is served, <repository>/resource/itemOid/<type>/<item id>.
 */
package com.ibm.team.repository.common;

import java.net.URI;

public class Location {

    private final IItemHandle handle;
    private final String repositoryURL;
    private String query;

    private Location(IItemHandle handle, String repositoryURL) {
        this.handle = handle;
        this.repositoryURL = repositoryURL;
    }

    public static Location itemLocation(IItemHandle item, String repositoryURL) {
        return new Location(item, repositoryURL);
    }

    /** The location of the item under the repository URL, with the query of the request (may be null). */
    public static Location itemLocation(IItem item, String repositoryURL, String query, Object reserved) {
        Location l = new Location(item, repositoryURL);
        l.query = query;
        return l;
    }

    /**
     * A location read from a URI that ends with "itemOid/<namespace>.<type name>/<item id>"
     * (absolute or relative to a repository); IllegalArgumentException for any other.
     */
    public static Location location(URI uri) {
        String path = uri.getPath();
        int i = path.indexOf("itemOid/");
        if (i < 0) {
            throw new IllegalArgumentException(uri.toString());
        }
        String[] parts = path.substring(i + "itemOid/".length()).split("/");
        int dot = parts[0].lastIndexOf('.');
        IItemType type = dot < 0 ? null : IItemType.IRegistry.INSTANCE.getItemType(parts[0].substring(dot + 1), parts[0].substring(0, dot));
        if (type == null || parts.length < 2) {
            throw new IllegalArgumentException(uri.toString());
        }
        Location l = new Location(type.createItemHandle(UUID.valueOf(parts[1]), null), null);
        l.query = uri.getQuery();
        return l;
    }

    /** The location resolved against the repository URL. */
    public static Location location(Location relative, String repositoryURL, Object reserved) {
        Location l = new Location(relative.handle, repositoryURL);
        l.query = relative.query;
        return l;
    }

    public IItemHandle getItemHandle() {
        return handle instanceof IItem ? ((IItem) handle).getItemHandle() : handle;
    }

    public IItemType getItemType() {
        return handle.getItemType();
    }

    public URI toAbsoluteUri() {
        String base = repositoryURL.endsWith("/") ? repositoryURL.substring(0, repositoryURL.length() - 1) : repositoryURL;
        return URI.create(base + "/resource/itemOid/" + getItemType().getNamespaceURI() + "." + getItemType().getName()
                + "/" + handle.getItemId().getUuidValue() + (query == null ? "" : "?" + query));
    }
}
