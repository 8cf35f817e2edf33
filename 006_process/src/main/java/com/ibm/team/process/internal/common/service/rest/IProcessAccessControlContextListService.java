package com.ibm.team.process.internal.common.service.rest;

import com.ibm.team.repository.common.UUID;

/** The list of access control contexts (project areas) a client may read (raw REST). */
public interface IProcessAccessControlContextListService {

	/** The one resource id under which access list changes are tracked. */
	UUID RESOURCE_UUID = UUID.valueOf("_AccessControlCtxList00"); //$NON-NLS-1$
}
