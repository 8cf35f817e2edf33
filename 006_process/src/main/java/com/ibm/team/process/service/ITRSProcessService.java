package com.ibm.team.process.service;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * Interface for the definition of process area related operations required for TRS.
 *
 */
public interface ITRSProcessService extends ITeamRestService {
}
