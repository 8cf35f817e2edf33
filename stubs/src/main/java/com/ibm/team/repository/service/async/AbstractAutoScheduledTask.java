/*
 * Stand-in for the repository server's base of periodic tasks (host code that can't be had): once
 * activated, runTask() runs every getFixedDelay() seconds on a daemon thread (the scheduler the
 * launcher starts with the services it activates).
 */
package com.ibm.team.repository.service.async;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class AbstractAutoScheduledTask extends AbstractService {

    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "scheduled tasks");
        t.setDaemon(true);
        return t;
    });

    private volatile boolean stopped;

    protected void activate() {
        super.activate();
        schedule();
    }

    protected void deactivate() {
        stopped = true;
        super.deactivate();
    }

    private void schedule() {
        if (!stopped && getFixedDelay() > 0) {
            SCHEDULER.schedule(this::runOnce, getFixedDelay(), TimeUnit.SECONDS);
        }
    }

    private void runOnce() {
        try {
            runTask();
            schedule();
        } catch (Throwable t) {
            getLog().error("Task " + getTaskId() + " failed", t);
            if (shouldRescheduleOnThrowable(t)) {
                schedule();
            }
        }
    }

    public abstract String getTaskId();

    /** Seconds between two runs: the configuration property "fixedDelay", else 60. */
    public long getFixedDelay() {
        Integer delay = getIntegerConfigProperty("fixedDelay");
        return delay == null ? 60 : delay.longValue();
    }

    protected abstract void runTask() throws TeamRepositoryException;

    protected boolean shouldRescheduleOnThrowable(Throwable t) {
        return true;
    }
}
