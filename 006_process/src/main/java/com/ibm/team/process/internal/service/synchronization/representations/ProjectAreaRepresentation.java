package com.ibm.team.process.internal.service.synchronization.representations;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class ProjectAreaRepresentation extends AbstractRepresentation {
}
