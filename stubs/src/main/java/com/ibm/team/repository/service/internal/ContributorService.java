/*
 * Stand-in for the repository server's user directory (host code that can't be had): users are
 * items in the store; a user the sign-in front lets in gets an item on first use.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class ContributorService implements IContributorService {

    private final RepositoryItemService store;
    private final IServerDescriptionService server;

    public ContributorService(RepositoryItemService store, IServerDescriptionService server) {
        this.store = store;
        this.server = server;
    }

    /** The user's item, or null for an unknown user id (as its callers check). */
    public IContributor fetchContributorByUserId(String userId) throws TeamRepositoryException {
        return store.findUser(userId);
    }

    /** The user's item, made when the user has none yet. */
    public synchronized IContributor ensureContributor(String userId) throws TeamRepositoryException {
        IContributor user = store.findUser(userId);
        if (user == null) {
            IContributor created = (IContributor) IContributor.ITEM_TYPE.createItem();
            created.setUserId(userId);
            created.setName(userId);
            user = (IContributor) store.saveItem(created);
        }
        return user;
    }

    public String getURIForUserId(String userId) {
        try {
            return server.getPublicUriRoot() + "users/" + URLEncoder.encode(userId, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getURIForContributor(IContributorHandle contributor) throws TeamRepositoryException {
        IItem item = store.fetchItem(contributor, null);
        return getURIForUserId(((IContributor) item).getUserId());
    }

    public IContributorHandle getContributorForURI(String uri) throws TeamRepositoryException {
        String prefix = server.getPublicUriRoot() + "users/";
        if (uri == null || !uri.startsWith(prefix)) {
            throw new ItemNotFoundException("Not a user URI: " + uri);
        }
        try {
            IContributor user = fetchContributorByUserId(URLDecoder.decode(uri.substring(prefix.length()), "UTF-8"));
            if (user == null) {
                throw new ItemNotFoundException("No user " + uri);
            }
            return (IContributorHandle) user.getItemHandle();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
