package com.ibm.team.process.service;

import com.ibm.team.process.common.advice.runtime.IOperationAdviceManager;
import com.ibm.team.process.internal.service.ProcessServicePlugin;

public class ProcessServer {

	/**
	 * Get handle to the OperationAdviceManager
	 * @return the handle.
	 */
	public static IOperationAdviceManager getOperationAdviceManager() {
		// Nothing is cached here; each call goes through ProcessServicePlugin.getDefault().
		return ProcessServicePlugin.getDefault().getOperationAdviceManager();
	}
}
