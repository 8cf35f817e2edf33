/*
 * Stand-in for the repository server's change event implementation (host code that can't be had).
 */
package com.ibm.team.repository.common.internal;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;

import java.sql.Timestamp;

public class ChangeEvent extends Auditable implements IChangeEvent {

    public static class Handle extends ItemHandle implements IAuditableHandle {
    }

    public static final IItemType ITEM_TYPE = new ItemType("ChangeEvent", "com.ibm.team.repository", ChangeEvent::new, Handle::new);

    private IItemHandle item;
    private IContributorHandle author;
    private String category;
    private String title;
    private String description;
    private IAuditableHandle processArea;
    private Timestamp time;

    public static ChangeEvent create(IItem about) {
        ChangeEvent event = (ChangeEvent) ITEM_TYPE.createItem();
        event.item = about.getItemHandle();
        event.time = new Timestamp(System.currentTimeMillis());
        return event;
    }

    public IItemHandle getItem() {
        return item;
    }

    public IContributorHandle getAuthor() {
        return author;
    }

    public void setAuthor(IContributorHandle author) {
        this.author = author;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public IAuditableHandle getProcessArea() {
        return processArea;
    }

    public void setProcessArea(IAuditableHandle processArea) {
        this.processArea = processArea;
    }

    public Timestamp getTime() {
        return time;
    }

    public String getStringExtension(String key) {
        return getStringExtensions().get(key);
    }

    public void setStringExtension(String key, String value) {
        getStringExtensions().put(key, value);
    }
}
