/*
 * Stand-in for the repository server's service registry (host code that can't be had): maps each
 * service interface to its one instance. start() brings up the host's own services (item store,
 * queries, contents, transactions, users, licences, ...); the components' services are added with
 * register().
 */
package com.ibm.team.repository.common.transport.services;

import com.ibm.team.repository.service.internal.HostServices;

import java.util.LinkedHashMap;
import java.util.Map;

public class TeamServiceRegistry {

    public static final TeamServiceRegistry INSTANCE = new TeamServiceRegistry();

    private final Map<Class<?>, Object> services = new LinkedHashMap<Class<?>, Object>();
    private boolean started;

    private TeamServiceRegistry() {
    }

    /** Starts the host's services once; later calls do nothing until stop(). */
    public synchronized void start(String[] args) {
        if (!started) {
            started = true;
            HostServices.registerAll(this);
        }
    }

    public synchronized void stop() {
        services.clear();
        started = false;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized void register(Class<?> serviceInterface, Object service) {
        services.put(serviceInterface, service);
    }

    /** The registered instance of the interface; IllegalStateException when there is none. */
    public synchronized <T> T getService(Class<T> serviceInterface) {
        Object service = services.get(serviceInterface);
        if (service == null) {
            throw new IllegalStateException("No service registered for " + serviceInterface.getName());
        }
        return serviceInterface.cast(service);
    }

    public synchronized Map<Class<?>, Object> getServices() {
        return new LinkedHashMap<Class<?>, Object>(services);
    }
}
