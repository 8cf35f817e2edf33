/*
 * Stand-in for the repository server's cluster-wide maps (host code that can't be had): a single
 * server holds the maps in memory.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Map;

public interface IDistributedOperationService {

    /** A map shared by all nodes; values go through the serializer between nodes. */
    interface IDistributedMap<K, V> {
        V get(K key) throws TeamRepositoryException;

        V put(K key, V value) throws TeamRepositoryException;

        V putIfAbsent(K key, V value) throws TeamRepositoryException;

        /** Sets the new value only while the key holds the old one. */
        boolean replace(K key, V oldValue, V newValue) throws TeamRepositoryException;

        V remove(K key) throws TeamRepositoryException;

        /** A copy of the keys and values. */
        Map<K, V> snapshot() throws TeamRepositoryException;

        void clear() throws TeamRepositoryException;
    }

    /** Turns values into strings and back for the nodes of a cluster. */
    interface IValueSerializer<V> {
        String serialize(V value);

        V deserialize(String text);
    }

    <V> IDistributedMap<String, V> getStringKeyedMap(String name, IValueSerializer<V> serializer) throws TeamRepositoryException;
}
