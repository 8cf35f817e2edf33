package com.ibm.team.process.internal.common.enterprise;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Constants of process sharing between servers. */
public class RemoteEnterpriseProcessConstants {

	/**
	 * Holds constants only; the private constructor keeps the class from being instantiated.
	 */
	private RemoteEnterpriseProcessConstants() {
	}

	/** The status codes a process sharing failure may carry. */
	public static final Set<Integer> EXPECTED_ERRORS = Collections.unmodifiableSet(new HashSet<Integer>(
			Arrays.asList(510, 511, 513, 514, 515, 516, 517, 518, 519)));
}
