/*
 * Provides one shared instance that creates empty FileContent values.
 */
package com.ibm.team.filesystem.common.internal;

/** Makes the file-system model's values. */
public class FilesystemFactory {

    public static final FilesystemFactory eINSTANCE = new FilesystemFactory();

    public FileContent createFileContent() {
        return new FileContent();
    }
}
