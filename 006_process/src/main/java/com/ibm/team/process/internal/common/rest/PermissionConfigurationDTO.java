/*
 * Records a permission's id, whether it is enabled and final, and a denial explanation; only the
 * final flag can be read back.
 */
package com.ibm.team.process.internal.common.rest;

public class PermissionConfigurationDTO {
	private String denialExplanation;
	private boolean enabled;
	private boolean finalOp;
	private String id;

	public void setDenialExplanation(String denialExplanation) {
		this.denialExplanation = denialExplanation;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isFinalOp() {
		return finalOp;
	}

	public void setFinalOp(boolean finalOp) {
		this.finalOp = finalOp;
	}

	public void setId(String id) {
		this.id = id;
	}
}
