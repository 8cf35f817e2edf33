/*
 * Stand-in for the SCM server's ChangeSetPlusDTO (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest2.dto;

import java.util.ArrayList;
import java.util.List;
import com.ibm.team.scm.common.internal.rest.dto.ChangeSetDTO;

/** A change set with its changes as the SCM REST services send it, and the content status of each change. */
public class ChangeSetPlusDTO {

    private ChangeSetDTO changeSetDTO;
    private List<Integer> contentStatuses = new ArrayList<>();

    public ChangeSetDTO getChangeSetDTO() {
        return changeSetDTO;
    }

    public void setChangeSetDTO(ChangeSetDTO changeSetDTO) {
        this.changeSetDTO = changeSetDTO;
    }

    public List<Integer> getContentStatuses() {
        return contentStatuses;
    }
}
