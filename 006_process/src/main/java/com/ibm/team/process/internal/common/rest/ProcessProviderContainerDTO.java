package com.ibm.team.process.internal.common.rest;

public class ProcessProviderContainerDTO {
}
