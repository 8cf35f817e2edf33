/*
 * Empty handle subclass; ProcessChangeEventCheck.ITEM_TYPE is given its constructor reference.
 */
package com.ibm.team.process.internal.common;

public class ProcessChangeEventCheckHandle extends ProcessItemHandle {
}
