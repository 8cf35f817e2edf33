package com.ibm.team.filesystem.common.internal.rest;

public interface IFilesystemRichClientRestService {
}
