/*
 * Stand-in for the repository server's clock (host code that can't be had).
 */
package com.ibm.team.repository.service;

import java.sql.Timestamp;

public interface ITimeService {

    long getCurrentTimeMillis();

    Timestamp getCurrentTimestamp();
}
