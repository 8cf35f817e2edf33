/*
 * Stand-in for the load balancer's view of one target server (host code that can't be had): its id
 * and its reachability as the host found it.
 */
package com.ibm.internet.nd.metriccollector;

public class MCL_Target {

    public static final int REACHABLE = 1;
    public static final int UNREACHABLE = 2;

    private final String targetId;
    private final int reachability;

    public MCL_Target(String targetId, int reachability) {
        this.targetId = targetId;
        this.reachability = reachability;
    }

    public String getTargetId() {
        return targetId;
    }

    public int getReachability() {
        return reachability;
    }
}
