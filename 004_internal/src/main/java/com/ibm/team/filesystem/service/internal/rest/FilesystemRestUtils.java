package com.ibm.team.filesystem.service.internal.rest;

public class FilesystemRestUtils {
}
