/*
 * Stand-in for the repository server's cluster-wide maps (host code that can't be had): a single
 * server holds the maps in memory.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.concurrent.ConcurrentMap;

public interface IDistributedOperationService {

    /** A map shared by all nodes; values go through the serializer between nodes. */
    interface IDistributedMap<K, V> extends ConcurrentMap<K, V> {
    }

    /** Turns values into strings and back for the nodes of a cluster. */
    interface IValueSerializer<V> {
        String serialize(V value);

        V deserialize(String text);
    }

    <V> IDistributedMap<String, V> getStringKeyedMap(String name, IValueSerializer<V> serializer) throws TeamRepositoryException;
}
