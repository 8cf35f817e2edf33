/*
 * Stand-in for the repository server's request context (host code that can't be had): who the
 * running request's user is, the user's server roles, the request itself. The HTTP front sets
 * it per request; work outside a request runs as the server's own administrator.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.ITransactionRunnable;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class TeamServiceContext implements ITeamServiceContext {

    /** The user id work outside a request runs as. */
    public static final String SERVER_USER_ID = "ADMIN";

    private static final ThreadLocal<TeamServiceContext> CURRENT = new ThreadLocal<TeamServiceContext>();

    private final String userId;
    private final Set<String> roles;
    private final HttpServletRequest request;

    public TeamServiceContext(String userId, Set<String> roles, HttpServletRequest request) {
        this.userId = userId;
        this.roles = roles;
        this.request = request;
    }

    public static TeamServiceContext getCurrent() {
        TeamServiceContext context = CURRENT.get();
        return context != null ? context : serverContext();
    }

    private static TeamServiceContext serverContext() {
        return new TeamServiceContext(SERVER_USER_ID, new HashSet<String>(Collections.singleton("JazzAdmins")), null);
    }

    /** Makes the context current for this thread; null ends it. */
    public static void setCurrent(TeamServiceContext context) {
        CURRENT.set(context);
    }

    /** Runs the work as the server's administrator, then restores the caller's context. */
    public static Object runAsAdmin(ITransactionRunnable runnable) throws TeamRepositoryException {
        TeamServiceContext previous = CURRENT.get();
        CURRENT.set(serverContext());
        try {
            return runnable.run();
        } finally {
            CURRENT.set(previous);
        }
    }

    public String getUserId() {
        return userId;
    }

    /** The user's item, made on first use by the user service. */
    public IContributorHandle getContributor() {
        try {
            IContributorService users = TeamServiceRegistry.INSTANCE.getService(IContributorService.class);
            return users instanceof ContributorService ? ((ContributorService) users).ensureContributor(userId)
                    : users.fetchContributorByUserId(userId);
        } catch (TeamRepositoryException e) {
            throw new IllegalStateException("Unknown user " + userId, e);
        }
    }

    public boolean isUserInRole(String role) {
        return roles.contains(role);
    }

    public HttpServletRequest getHttpServletRequest() {
        return request;
    }

    @SuppressWarnings("unchecked")
    public Enumeration<Locale> getLocales() {
        return request != null ? request.getLocales() : null;
    }
}
