package com.ibm.team.filesystem.service.internal;

public class FileContentService {
}
