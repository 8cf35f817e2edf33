package com.ibm.team.process.internal.common.model;

import com.ibm.team.process.internal.common.model.settings.IterationConfiguration;

/** An element that holds iteration configurations (a line or an iteration). */
public interface IIterationParent {

	/**
	 * Iterations nest: each one returned can hold further iterations of its own.
	 */
	IterationConfiguration[] getIterationConfigurations();
}
