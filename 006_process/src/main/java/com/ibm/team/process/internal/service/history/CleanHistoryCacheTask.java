/*
 * Runs as an automatically scheduled background task identified by TASK_ID, and each run clears
 * the shared ItemHistory.INSTANCE cache; the annotation marks the task as aware of application
 * migration mode.
 */
package com.ibm.team.process.internal.service.history;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

@AwareOfApplicationMigrationMode
public class CleanHistoryCacheTask extends AbstractAutoScheduledTask {

    /**
     * Unique ID of this task class.
     */
    public static final String TASK_ID = "CleanHistoryCacheTask"; //$NON-NLS-1$

    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.async.AbstractAutoScheduledTask#getTaskId()
     */
    public String getTaskId() {
        return TASK_ID;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.async.AbstractAutoScheduledTask#runTask()
     */
    protected void runTask() throws TeamRepositoryException {
        ItemHistory.INSTANCE.cleanCache();
    }

}
