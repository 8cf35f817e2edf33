package com.ibm.team.filesystem.common;

import java.util.List;
import com.ibm.team.scm.common.IChangeSetHandle;

/** A change set with its changes interpreted as file-system changes. */
public interface IChangeSetSummary {

    IChangeSetHandle changeSet();

    List<IChangeSummary> changes();
}
