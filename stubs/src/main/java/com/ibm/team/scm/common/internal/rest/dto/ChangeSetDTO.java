/*
 * Stand-in for the SCM server's ChangeSetDTO (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest.dto;

import java.util.ArrayList;
import java.util.List;
import com.ibm.team.scm.common.IComponent;

/** A change set as the SCM REST services send it. */
public class ChangeSetDTO {

    private String itemId;
    private String comment;
    private IComponent component;
    private List<ChangeDTO> changes = new ArrayList<>();

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public IComponent getComponent() {
        return component;
    }

    public void setComponent(IComponent component) {
        this.component = component;
    }

    public List<ChangeDTO> getChanges() {
        return changes;
    }
}
