package com.ibm.team.filesystem.common.internal.dto;

/** The kinds of change the change calculation can make. */
public class FilesystemDTOPackage {

    public static final FilesystemDTOPackage eINSTANCE = new FilesystemDTOPackage();

    public Class<LogicalChange> getLogicalChange() {
        return LogicalChange.class;
    }

    public Class<BasicChange> getBasicChange() {
        return BasicChange.class;
    }
}
