/*
 * Stand-in for the repository server's item location (host code that can't be had): the URI under
 * which an item is served, <repository>/resource/itemOid/<type>/<item id>.
 */
package com.ibm.team.repository.common;

import java.net.URI;

public class Location {

    private final IItemHandle handle;
    private final String repositoryURL;

    private Location(IItemHandle handle, String repositoryURL) {
        this.handle = handle;
        this.repositoryURL = repositoryURL;
    }

    public static Location itemLocation(IItemHandle item, String repositoryURL) {
        return new Location(item, repositoryURL);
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
                + "/" + handle.getItemId().getUuidValue());
    }
}
