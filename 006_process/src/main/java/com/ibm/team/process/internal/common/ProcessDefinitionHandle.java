/*
 * Empty handle subclass that adds the process definition handle interface.
 */
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IProcessDefinitionHandle;

public class ProcessDefinitionHandle extends ProcessItemHandle implements IProcessDefinitionHandle {
}
