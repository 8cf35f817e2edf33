/*
 * Stand-in for the SCM server's DeliverOperationData (host code that can't be had).
 */
package com.ibm.team.scm.common.process;

public class DeliverOperationData {
}
