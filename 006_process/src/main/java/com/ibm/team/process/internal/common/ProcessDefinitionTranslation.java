/*
 * Holds a process definition reference and a translation entry list that is created once, never
 * replaced, and handed out live.
 */
package com.ibm.team.process.internal.common;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.process.common.IProcessDefinition;

/** The translations of a process definition's name and summary. */
public class ProcessDefinitionTranslation {

	private IProcessDefinition fProcessDefinition;
	private final List<TranslationEntry> fEntries = new ArrayList<TranslationEntry>();

	public IProcessDefinition getProcessDefinition() {
		return fProcessDefinition;
	}

	public void setProcessDefinition(IProcessDefinition definition) {
		fProcessDefinition = definition;
	}

	/**
	 * Callers add and remove entries on this list directly.
	 */
	public List<TranslationEntry> getInternalTranslationEntries() {
		return fEntries;
	}
}
