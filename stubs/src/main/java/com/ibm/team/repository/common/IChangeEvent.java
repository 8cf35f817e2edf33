/*
 * Stand-in for the repository server's change event item (host code that can't be had): a record
 * that something happened to an item, kept in the item store and read by feeds.
 */
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.internal.ChangeEvent;

import java.sql.Timestamp;

public interface IChangeEvent extends IAuditable {

    interface IFactory {
        IChangeEvent newInstance(IItem item);
    }

    /** Makes a new event about the given item, timed now. */
    IFactory FACTORY = item -> ChangeEvent.create(item);

    IItemHandle getItem();

    IContributorHandle getAuthor();

    void setAuthor(IContributorHandle author);

    String getCategory();

    void setCategory(String category);

    String getTitle();

    void setTitle(String title);

    String getDescription();

    void setDescription(String description);

    IAuditableHandle getProcessArea();

    void setProcessArea(IAuditableHandle processArea);

    Timestamp getTime();

    String getStringExtension(String key);

    void setStringExtension(String key, String value);
}
