/*
 * Stand-in for a counter of the repository server's statistics (host code that can't be had).
 */
package com.ibm.team.repository.service.internal.counters;

public interface IRangeCounter {

    long getCount();

    long getTotal();
}
