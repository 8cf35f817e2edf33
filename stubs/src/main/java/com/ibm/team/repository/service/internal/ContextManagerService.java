/*
 * Stand-in for the repository server's read-access contexts (host code that can't be had): each
 * context holds users and nested contexts; a public one lets everybody read.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.service.internal.permission.read.ContextMember;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ContextManagerService implements IContextManagerService, IInternalContextManagerService {

    private final Map<UUID, Set<ContextMember>> contexts = new ConcurrentHashMap<UUID, Set<ContextMember>>();
    private final Set<UUID> publicContexts = Collections.newSetFromMap(new ConcurrentHashMap<UUID, Boolean>());
    private final Map<String, UUID> urlMappings = new ConcurrentHashMap<String, UUID>();

    private Set<ContextMember> members(UUID contextId) {
        return contexts.computeIfAbsent(contextId, id -> Collections.synchronizedSet(new LinkedHashSet<ContextMember>()));
    }

    public IContributorHandle[] fetchMembersInContext(UUID contextId) {
        List<IContributorHandle> users = new ArrayList<IContributorHandle>();
        for (ContextMember m : getContextMembers(contextId, true)) {
            if (m.getMemberType() == ContextMember.CONTEXT_MEMBER_TYPE.CONTRIBUTOR) {
                users.add((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(m.getMemberId(), null));
            }
        }
        return users.toArray(new IContributorHandle[users.size()]);
    }

    public boolean isPubliclyVisible(UUID contextId) {
        return IContext.PUBLIC.equals(contextId) || publicContexts.contains(contextId);
    }

    public boolean isUserInContext(UUID contextId) {
        if (isPubliclyVisible(contextId)) {
            return true;
        }
        UUID user = TeamServiceContext.getCurrent().getContributor().getItemId();
        return java.util.Arrays.asList(getContextMembers(contextId, true))
                .contains(new ContextMember(user, ContextMember.CONTEXT_MEMBER_TYPE.CONTRIBUTOR));
    }

    public UUID createContextWithMembers(ContextMember[] newMembers) {
        UUID id = UUID.generate();
        addMembersToContext(newMembers, id);
        return id;
    }

    public void removeContext(UUID contextId) {
        contexts.remove(contextId);
        publicContexts.remove(contextId);
    }

    public ContextMember[] getContextMembers(UUID contextId, boolean expand) {
        Set<ContextMember> result = new LinkedHashSet<ContextMember>();
        collect(contextId, expand, result, new HashSet<UUID>());
        return result.toArray(new ContextMember[result.size()]);
    }

    private void collect(UUID contextId, boolean expand, Set<ContextMember> result, Set<UUID> seen) {
        if (!seen.add(contextId)) {
            return;
        }
        List<ContextMember> direct;
        synchronized (members(contextId)) {
            direct = new ArrayList<ContextMember>(members(contextId));
        }
        for (ContextMember m : direct) {
            result.add(m);
            if (expand && m.getMemberType() == ContextMember.CONTEXT_MEMBER_TYPE.CONTEXT) {
                collect(m.getMemberId(), true, result, seen);
            }
        }
    }

    public void addMembersToContext(ContextMember[] newMembers, UUID contextId) {
        Collections.addAll(members(contextId), newMembers);
    }

    public void removeMembersFromContext(ContextMember[] oldMembers, UUID contextId) {
        members(contextId).removeAll(java.util.Arrays.asList(oldMembers));
    }

    public void addUserToContext(IContributorHandle user, UUID contextId) {
        addUsersToContext(new IContributorHandle[] { user }, contextId);
    }

    public void addUsersToContext(IContributorHandle[] users, UUID contextId) {
        for (IContributorHandle user : users) {
            members(contextId).add(new ContextMember(user.getItemId(), ContextMember.CONTEXT_MEMBER_TYPE.CONTRIBUTOR));
        }
    }

    public void removeUsersFromContext(IContributorHandle[] users, UUID contextId) {
        for (IContributorHandle user : users) {
            members(contextId).remove(new ContextMember(user.getItemId(), ContextMember.CONTEXT_MEMBER_TYPE.CONTRIBUTOR));
        }
    }

    public void setPublic(UUID contextId, boolean isPublic) {
        if (isPublic) {
            publicContexts.add(contextId);
        } else {
            publicContexts.remove(contextId);
        }
    }

    public void addContextURLMapping(String urlPath, UUID contextId) {
        urlMappings.put(urlPath, contextId);
    }
}
