/*
 * Stand-in for a member of a read-access context (host code that can't be had): a user or a
 * nested context.
 */
package com.ibm.team.repository.service.internal.permission.read;

import com.ibm.team.repository.common.UUID;

public class ContextMember {

    public enum CONTEXT_MEMBER_TYPE {
        CONTRIBUTOR, CONTEXT
    }

    private final UUID memberId;
    private final CONTEXT_MEMBER_TYPE memberType;

    public ContextMember(UUID memberId, CONTEXT_MEMBER_TYPE memberType) {
        this.memberId = memberId;
        this.memberType = memberType;
    }

    public UUID getMemberId() {
        return memberId;
    }

    public CONTEXT_MEMBER_TYPE getMemberType() {
        return memberType;
    }

    public boolean equals(Object o) {
        return o instanceof ContextMember && ((ContextMember) o).memberId.equals(memberId) && ((ContextMember) o).memberType == memberType;
    }

    public int hashCode() {
        return memberId.hashCode();
    }
}
