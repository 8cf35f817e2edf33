/*
 * Creates the file-system DTOs through one shared factory instance. Each create method returns a
 * new object from its no-argument constructor, so every call yields a separate, empty instance.
 * Nothing is cached or shared between calls.
 */
package com.ibm.team.filesystem.common.internal.dto;

public class FilesystemDTOFactory {

    /**
     * The factory keeps no state, so this instance and any other made with the default constructor
     * behave the same.
     */
    public static final FilesystemDTOFactory eINSTANCE = new FilesystemDTOFactory();

    public ConflictResolutionReport createConflictResolutionReport() {
        return new ConflictResolutionReport();
    }

    public Resolution createResolution() {
        return new Resolution();
    }

    public LogicalConflict createLogicalConflict() {
        return new LogicalConflict();
    }

    public FileAreaUpdate createFileAreaUpdate() {
        return new FileAreaUpdate();
    }

    public LoadTree createLoadTree() {
        return new LoadTree();
    }

    public Inaccessible createInaccessible() {
        return new Inaccessible();
    }

    public ContentChangeDetail createContentChangeDetail() {
        return new ContentChangeDetail();
    }

    public ContentTypeChangeDetail createContentTypeChangeDetail() {
        return new ContentTypeChangeDetail();
    }

    public EncodingChangeDetail createEncodingChangeDetail() {
        return new EncodingChangeDetail();
    }

    public ExecutableBitChangeDetail createExecutableBitChangeDetail() {
        return new ExecutableBitChangeDetail();
    }

    public LineDelimiterChangeDetail createLineDelimiterChangeDetail() {
        return new LineDelimiterChangeDetail();
    }

    public SymbolicLinkChangeDetail createSymbolicLinkChangeDetail() {
        return new SymbolicLinkChangeDetail();
    }
}
