/*
 * Stand-in for the repository server's user implementation (host code that can't be had).
 */
package com.ibm.team.repository.common.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;

public class Contributor extends Auditable implements IContributor {

    public static class Handle extends ItemHandle implements IContributorHandle {
    }

    public static final IItemType ITEM_TYPE = new ItemType("Contributor", "com.ibm.team.repository", Contributor::new, Handle::new);

    private String userId;
    private String name;
    private String emailAddress;
    private boolean archived;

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

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }
}
