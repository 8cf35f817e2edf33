/*
 * Wraps a check-in state with who deleted its content and when, as a bean of three independent
 * fields that start null. Nothing ties deletedBy and deletedOn together, so either may be set
 * without the other.
 */
package com.ibm.team.filesystem.common.internal.rest2.dto;

import java.sql.Timestamp;
import com.ibm.team.scm.common.internal.rest.dto.ContributorDTO;
import com.ibm.team.scm.common.internal.rest2.dto.CheckInStateDTO;

/** A check-in with, when its content was deleted, who deleted it and when. */
public class CheckInStatePlusDTO {

    private CheckInStateDTO checkInState;
    private ContributorDTO deletedBy;
    /**
     * A java.sql.Timestamp, which keeps nanoseconds beyond Date's milliseconds.
     */
    private Timestamp deletedOn;

    public CheckInStateDTO getCheckInState() {
        return checkInState;
    }

    public void setCheckInState(CheckInStateDTO checkInState) {
        this.checkInState = checkInState;
    }

    public ContributorDTO getDeletedBy() {
        return deletedBy;
    }

    public void setDeletedBy(ContributorDTO deletedBy) {
        this.deletedBy = deletedBy;
    }

    public Timestamp getDeletedOn() {
        return deletedOn;
    }

    public void setDeletedOn(Timestamp deletedOn) {
        this.deletedOn = deletedOn;
    }
}
