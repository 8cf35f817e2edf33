package com.ibm.team.process.internal.common;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.process.common.IProcessDefinitionHandle;

/** The translations of a process definition's name and summary. */
public class ProcessDefinitionTranslation {

	private IProcessDefinitionHandle fProcessDefinition;
	private final List<TranslationEntry> fEntries = new ArrayList<TranslationEntry>();

	public IProcessDefinitionHandle getProcessDefinition() {
		return fProcessDefinition;
	}

	public void setProcessDefinition(IProcessDefinitionHandle definition) {
		fProcessDefinition = definition;
	}

	public List<TranslationEntry> getInternalTranslationEntries() {
		return fEntries;
	}
}
