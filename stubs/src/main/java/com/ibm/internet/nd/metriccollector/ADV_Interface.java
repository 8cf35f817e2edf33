/*
 * Stand-in for the load balancer's advisor interface (host code that can't be had).
 */
package com.ibm.internet.nd.metriccollector;

public interface ADV_Interface {

    void ADV_AdvisorInitialize();
}
