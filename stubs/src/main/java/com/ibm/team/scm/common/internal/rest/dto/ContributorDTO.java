/*
 * Stand-in for the SCM server's ContributorDTO (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest.dto;

/** A user as the SCM REST services send it. */
public class ContributorDTO {

    private String itemId;
    private String userId;
    private String name;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
