/*
 * A repository file read by its path, with no setters declared here.
 */
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.simplefile.SimpleFile;
import com.ibm.team.process.internal.common.simplefile.SimpleFileHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;

/** A file kept by path in the repository. */
public interface ISimpleFile extends IAuditable {

	/**
	 * Ties "SimpleFile" to constructors for the file item and its handle.
	 */
	IItemType ITEM_TYPE = new ItemType("SimpleFile", "com.ibm.team.process", SimpleFile::new, SimpleFileHandle::new); //$NON-NLS-1$ //$NON-NLS-2$

	String getPath();

	IContent getContent();
}
