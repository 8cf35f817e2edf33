package com.ibm.team.process.internal.common.enterprise;

import com.ibm.team.process.common.IProcessContainer;

/** A project area whose process others use: on this server, or cached from another. */
public interface IProcessProvider extends IProcessContainer {
}
