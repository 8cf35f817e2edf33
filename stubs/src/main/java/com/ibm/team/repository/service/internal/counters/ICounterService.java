/*
 * Stand-in for the repository server's statistics counters (host code that can't be had).
 */
package com.ibm.team.repository.service.internal.counters;

public interface ICounterService {

    IRangeCounter createRangeCounter(String group, String name, String facet);

    /** Counts one more sample of the value. */
    void updateCounter(IRangeCounter counter, long value);
}
