/*
 * Stand-in for the SCM server's ServerProviderFactory (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.common.providers.ProcessProvider;
import com.ibm.team.scm.common.providers.ProviderFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/** The providers on the server: items from the repository item service; roles from the process service, which is looked up by its interface name (the process layer is built after this stand-in). */
public class ServerProviderFactory implements ProviderFactory {

    static final String PROCESS_SERVICE = "com.ibm.team.process.service.IProcessServerService"; //$NON-NLS-1$
    static final String SERVER_PROCESS = "com.ibm.team.process.service.IServerProcess"; //$NON-NLS-1$

    private final AbstractService service;
    private final IRepositoryItemService itemService;

    public ServerProviderFactory(AbstractService service, IRepositoryItemService itemService) {
        this.service = service;
        this.itemService = itemService;
    }

    public ItemProvider getItemProvider() {
        return (handle, monitor) -> itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
    }

    public ProcessProvider getProcessProvider() {
        return new ProcessProvider() {
            @SuppressWarnings("unchecked")
            public <A, R> R[] getContributorRoles(IContributorHandle contributor, A processArea, IProgressMonitor monitor) throws TeamRepositoryException {
                return (R[]) callServerProcess(service, processArea, "getContributorRoles", contributor, processArea); //$NON-NLS-1$
            }
        };
    }

    /** Calls the named method of the process area's server process (from the process service) with the arguments. */
    public static Object callServerProcess(AbstractService service, Object processArea, String name, Object... arguments) throws TeamRepositoryException {
        try {
            Class<?> type = Class.forName(PROCESS_SERVICE, true, processArea.getClass().getClassLoader());
            Object processService = service.getService(type);
            Method getServerProcess = find(type, "getServerProcess"); //$NON-NLS-1$
            Object serverProcess = getServerProcess.invoke(processService, processArea);
            return find(Class.forName(SERVER_PROCESS, true, type.getClassLoader()), name).invoke(serverProcess, arguments);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof TeamRepositoryException) {
                throw (TeamRepositoryException) e.getCause();
            }
            throw new TeamRepositoryException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new TeamRepositoryException(e);
        }
    }

    private static Method find(Class<?> type, String name) throws NoSuchMethodException {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
