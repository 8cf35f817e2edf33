package com.ibm.team.filesystem.service.internal;

public interface IServerSideFileContentService {
}
