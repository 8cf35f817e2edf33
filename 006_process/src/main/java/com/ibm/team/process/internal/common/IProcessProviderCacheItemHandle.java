package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IProcessContainerHandle;

/** Handle of the cache of a remote process provider. */
public interface IProcessProviderCacheItemHandle extends IProcessContainerHandle {
}
