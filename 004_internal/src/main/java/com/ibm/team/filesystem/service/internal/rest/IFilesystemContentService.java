package com.ibm.team.filesystem.service.internal.rest;

/** The raw service that downloads and uploads file contents over HTTP (GET and POST). */
public interface IFilesystemContentService {
}
