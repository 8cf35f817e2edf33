package com.ibm.team.filesystem.common.internal.process.serialization;

public class RequiredContentAdvisorData {
}
