/*
 * Stand-in for the repository server's base of offline admin commands (host code that can't be
 * had): a command runs against the repository while the server is stopped, as the server's
 * administrator, and prints what it finds.
 */
package com.ibm.team.repotools.commands.local;

import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;

public abstract class LocalRepositoryCommand {

    private PrintStream out = System.out;
    private PrintStream err = System.err;

    /** Runs the command; its exit code, or -1 when it threw. */
    public int run() {
        try {
            return execute();
        } catch (Exception e) {
            logError(String.valueOf(e.getMessage()));
            return -1;
        }
    }

    public void setOutput(PrintStream out, PrintStream err) {
        this.out = out;
        this.err = err;
    }

    protected abstract int execute() throws Exception;

    public <T> T getService(Class<T> serviceInterface) {
        return TeamServiceRegistry.INSTANCE.getService(serviceInterface);
    }

    /** Whether something answers on the server's public port. */
    protected boolean isServerRunning() {
        try {
            URI uri = URI.create(getService(IServerDescriptionService.class).getPublicUriRoot());
            int port = uri.getPort() != -1 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(uri.getHost(), port), 1000);
                return true;
            }
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /** The repository is the started registry's item store. */
    protected boolean databaseExists() {
        try {
            return getService(IRepositoryItemService.class) != null;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    protected void logDatabaseDoesNotExistMessage() {
        logError("The repository database does not exist.");
    }

    protected boolean login() {
        TeamServiceContext.setCurrent(new TeamServiceContext(TeamServiceContext.SERVER_USER_ID,
                new HashSet<String>(Collections.singleton("JazzAdmins")), null));
        return true;
    }

    protected void logout() {
        TeamServiceContext.setCurrent(null);
    }

    protected void logInfo(String message) {
        out.println(message);
    }

    protected void logError(String message) {
        err.println(message);
    }
}
