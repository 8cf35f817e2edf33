package com.ibm.team.filesystem.common;

public interface IOslcScmService {
}
