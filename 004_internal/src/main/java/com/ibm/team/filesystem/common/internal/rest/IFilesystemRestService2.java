package com.ibm.team.filesystem.common.internal.rest;

public interface IFilesystemRestService2 {
}
