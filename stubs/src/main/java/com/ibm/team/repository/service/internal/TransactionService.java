/*
 * Stand-in for the repository server's transactions (host code that can't be had): the outermost
 * transaction of a thread rolls the item store back when its work fails, then tells the
 * post-transaction tasks queued during it how it ended.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

public class TransactionService implements ITransactionService {

    private final RepositoryItemService store;
    private static final ThreadLocal<List<Object[]>> pending = new ThreadLocal<List<Object[]>>();
    private static final ThreadLocal<Boolean> readOnly = new ThreadLocal<Boolean>();

    /** The calling thread's state: AbstractService.NO_TRANSACTION, READ_ONLY_ or READ_WRITE_TRANSACTION. */
    public static int getCurrentState() {
        if (pending.get() == null) {
            return AbstractService.NO_TRANSACTION;
        }
        return Boolean.TRUE.equals(readOnly.get()) ? AbstractService.READ_ONLY_TRANSACTION : AbstractService.READ_WRITE_TRANSACTION;
    }

    public TransactionService(RepositoryItemService store) {
        this.store = store;
    }

    public Object runInTransaction(boolean readOnlyTransaction, ITransactionRunnable runnable) throws TeamRepositoryException {
        if (pending.get() != null) {
            return runnable.run();
        }
        List<Object[]> tasks = new ArrayList<Object[]>();
        pending.set(tasks);
        readOnly.set(Boolean.valueOf(readOnlyTransaction));
        Object[] snapshot = store.snapshot();
        boolean ok = false;
        try {
            Object result = runnable.run();
            ok = true;
            return result;
        } finally {
            if (!ok) {
                store.restore(snapshot);
            }
            pending.remove();
            readOnly.remove();
            for (Object[] task : tasks) {
                notify((String) task[0], (EObject[]) task[1], ok, readOnlyTransaction);
            }
        }
    }

    public void executeTaskAfterCurrentOutermostTransaction(String bundleId, String taskId, EObject[] data) {
        List<Object[]> tasks = pending.get();
        if (tasks != null) {
            tasks.add(new Object[] { taskId, data });
        } else {
            notify(taskId, data, true, true);
        }
    }

    private void notify(String taskId, EObject[] data, boolean succeeded, boolean wasReadOnly) {
        for (Object service : TeamServiceRegistry.INSTANCE.getServices().values()) {
            if (service instanceof AbstractPostOutermostTransactionTask
                    && taskId.equals(((AbstractPostOutermostTransactionTask) service).getTaskId())) {
                if (succeeded) {
                    ((AbstractPostOutermostTransactionTask) service).transactionSucceeded(data, wasReadOnly);
                } else {
                    ((AbstractPostOutermostTransactionTask) service).transactionFailed(data);
                }
            }
        }
    }
}
