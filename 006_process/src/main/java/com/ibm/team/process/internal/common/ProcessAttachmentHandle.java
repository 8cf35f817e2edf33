/*
 * Empty handle subclass that adds the attachment handle interface.
 */
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IProcessAttachmentHandle;

public class ProcessAttachmentHandle extends ProcessItemHandle implements IProcessAttachmentHandle {
}
