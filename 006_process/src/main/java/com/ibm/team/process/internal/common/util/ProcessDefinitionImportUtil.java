package com.ibm.team.process.internal.common.util;

import com.ibm.team.repository.common.TeamRepositoryException;

/** Importing process definitions. */
public class ProcessDefinitionImportUtil {

	/**
	 * Never instantiated; the class only groups the nested interface.
	 */
	private ProcessDefinitionImportUtil() {
	}

	/** What an import needs from the server it runs on. */
	public interface IDefinitionImportContext {

		boolean isJTSModeEnabled() throws TeamRepositoryException;
	}
}
