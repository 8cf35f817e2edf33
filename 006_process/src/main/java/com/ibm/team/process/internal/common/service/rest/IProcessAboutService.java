package com.ibm.team.process.internal.common.service.rest;

/** The service that tells about the process component (raw REST). */
public interface IProcessAboutService {
}
