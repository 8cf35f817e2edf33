package com.ibm.team.jfs.app.util.registry;

import java.util.Iterator;
import java.util.List;

/**
 * A reader of the contributions to one extension point: once started, it holds a descriptor for
 * each contributed configuration element and keeps them up to date as extensions come and go.
 * 
 * @param <T>
 *            type of the descriptors created for the configuration elements
 */
public interface IExtensionRegistryReader<T> extends Iterable<T> {

    void addListener(ExtensionRegistryReaderListener<T> listener);

    void removeListener(ExtensionRegistryReaderListener<T> listener);

    /**
     * Empty before start and after stop.
     */
    List<T> getDescriptors();

    Iterator<T> iterator();

    int size();

    /**
     * Reads every contribution already present. A contribution whose handling fails is left out,
     * and the rest are still read.
     */
    void start();

    /**
     * Drops all descriptors, so size() is 0 afterwards.
     */
    void stop();
}
