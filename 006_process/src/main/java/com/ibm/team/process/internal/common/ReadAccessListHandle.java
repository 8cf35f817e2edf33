/*
 * Empty handle subclass that adds the read access list handle interface.
 */
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IReadAccessListHandle;

public class ReadAccessListHandle extends ProcessItemHandle implements IReadAccessListHandle {
}
