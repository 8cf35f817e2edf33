/*
 * Fetches process definitions together with their translations in one call, taking an array of
 * definition handles and answering an array of ProcessDefinitionTranslation.
 */
package com.ibm.team.process.internal.common.service;

import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.internal.common.ProcessDefinitionTranslation;
import com.ibm.team.repository.common.TeamRepositoryException;

/** The translated names and summaries of process definitions. */
public interface IProcessDefinitionTranslationService {

	ProcessDefinitionTranslation[] fetchWithTranslations(IProcessDefinitionHandle[] definitions) throws TeamRepositoryException;
}
