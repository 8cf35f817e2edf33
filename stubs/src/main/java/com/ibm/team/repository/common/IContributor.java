/*
 * Stand-in for the repository server's user item (host code that can't be had).
 */
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.internal.Contributor;

public interface IContributor extends IAuditable, IContributorHandle {

    IItemType ITEM_TYPE = Contributor.ITEM_TYPE;

    String getUserId();

    void setUserId(String userId);

    String getName();

    void setName(String name);

    String getEmailAddress();

    void setEmailAddress(String emailAddress);

    boolean isArchived();

    void setArchived(boolean archived);
}
