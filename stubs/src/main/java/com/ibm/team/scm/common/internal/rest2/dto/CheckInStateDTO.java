/*
 * Stand-in for the SCM server's CheckInStateDTO (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest2.dto;

import java.sql.Timestamp;
import com.ibm.team.scm.common.IVersionableHandle;

/** One check-in of a versionable into a change set: the state checked in and when. */
public class CheckInStateDTO {

    private IVersionableHandle state;
    private Timestamp date;

    public IVersionableHandle getState() {
        return state;
    }

    public void setState(IVersionableHandle state) {
        this.state = state;
    }

    public Timestamp getDate() {
        return date;
    }

    public void setDate(Timestamp date) {
        this.date = date;
    }
}
