package com.ibm.team.filesystem.common.internal.dto;

/** The classes of the file-system changes, for the change calculation to make. */
public class FilesystemDTOPackage {

    public static final FilesystemDTOPackage eINSTANCE = new FilesystemDTOPackage();

    /**
     * Returns the class object itself, not an instance.
     */
    public Class<LogicalChange> getLogicalChange() {
        return LogicalChange.class;
    }
}
