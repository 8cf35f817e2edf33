/*
 * Applies permission grants, revocations and operation changes to the project configuration by
 * passing it to the inherited grant, revoke and changeOperation helpers, and returns the changes
 * they report.
 */
package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.internal.common.model.ProcessModelChange;
import com.ibm.team.process.internal.common.util.PermissionPath;

/** A process specification whose project configuration can be changed. */
public class WriteableProcessSpecificationModel extends ProcessSpecificationModel {

	public ProcessModelChange[] grantProjectConfigurationPermissions(String roleId, PermissionPath[] paths) {
		// getProjectConfiguration is null when the model has no root, and that null is passed on
		// as it is.
		return grant(getProjectConfiguration(), roleId, paths);
	}

	public ProcessModelChange[] revokeProjectConfigurationPermissions(String roleId, PermissionPath[] paths) {
		return revoke(getProjectConfiguration(), roleId, paths, false);
	}

	public ProcessModelChange[] changeProjectConfigurationOperation(String roleId, String operationId, boolean isFinal, String explanation) {
		return changeOperation(getProjectConfiguration(), roleId, operationId, isFinal, explanation);
	}
}
