package com.ibm.team.process.internal.common;

import com.ibm.team.process.internal.common.enterprise.IProcessProvider;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;

/** The cache of the process of a provider on another server. */
public interface IProcessProviderCacheItem extends IProcessProvider, IProcessProviderCacheItemHandle {

	/**
	 * The item and handle constructors are passed in so the type can create either kind of object.
	 */
	IItemType ITEM_TYPE = new ItemType("ProcessProviderCacheItem", "com.ibm.team.process", ProcessProviderCacheItem::new, ProcessProviderCacheItemHandle::new); //$NON-NLS-1$ //$NON-NLS-2$
}
