/*
 * Holds the stored description of a file's content: its hash, a predecessor hint hash, its byte
 * size, its encoding, its line delimiter and delimiter count, and the state it came from. As a
 * ReflectiveEObject, each getter that has a matching setter becomes an EMF feature.
 * getEstimatedConvertedLength derives a length from the size and the delimiter fields. copy()
 * clones through Cloneable; since the class implements it, the checked exception cannot occur here
 * and is turned into IllegalStateException.
 */
package com.ibm.team.filesystem.common.internal;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IVersionableHandle;

public class FileContent extends ReflectiveEObject implements IFileContent, Cloneable {

    private ContentHash hash;
    private ContentHash predecessorHint;
    private long size;
    private String characterEncoding;
    /**
     * Starts as NONE, so a fresh value converts nothing in getEstimatedConvertedLength.
     */
    private FileLineDelimiter lineDelimiter = FileLineDelimiter.LINE_DELIMITER_NONE;
    private long lineDelimiterCount;
    private IVersionableHandle originalContainingState;

    public ContentHash getHash() {
        return hash;
    }

    public void setHash(ContentHash hash) {
        this.hash = hash;
    }

    public ContentHash getPredecessorHint() {
        return predecessorHint;
    }

    /**
     * Alias of getPredecessorHint; it has no matching setter, so it is not a reflective EMF
     * feature.
     */
    public ContentHash getPredecessorHintHash() {
        return predecessorHint;
    }

    public void setPredecessorHint(ContentHash predecessorHint) {
        this.predecessorHint = predecessorHint;
    }

    public long getSize() {
        return size;
    }

    /**
     * Alias of getSize; likewise it is not a reflective feature.
     */
    public long getRawLength() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    public FileLineDelimiter getLineDelimiter() {
        return lineDelimiter;
    }

    public void setLineDelimiter(FileLineDelimiter lineDelimiter) {
        this.lineDelimiter = lineDelimiter;
    }

    public long getLineDelimiterCount() {
        return lineDelimiterCount;
    }

    public void setLineDelimiterCount(long lineDelimiterCount) {
        this.lineDelimiterCount = lineDelimiterCount;
    }

    public IVersionableHandle getOriginalContainingState() {
        return originalContainingState;
    }

    public void setOriginalContainingState(IVersionableHandle state) {
        this.originalContainingState = state;
    }

    /**
     * Overload for file handles; both overloads store into the same field, and only the
     * IVersionableHandle form matches the getter's type for the reflective eSet.
     */
    public void setOriginalContainingState(IFileItemHandle state) {
        this.originalContainingState = state;
    }

    /**
     * The length after each stored delimiter is replaced by the requested one: the stored
     * length when nothing is converted (no delimiter stored or NONE requested).
     */
    public long getEstimatedConvertedLength(FileLineDelimiter requested) {
        // A null on either side is treated like NONE, so no conversion is estimated and the stored
        // size is returned.
        if (requested == null || requested == FileLineDelimiter.LINE_DELIMITER_NONE
                || lineDelimiter == null || lineDelimiter == FileLineDelimiter.LINE_DELIMITER_NONE) {
            return size;
        }
        // Example: 1000 bytes holding 50 one-character delimiters, converted to a two-character
        // delimiter, give 1000 + 50 × (2 − 1) = 1050; converting back gives 1050 + 50 × (1 − 2) =
        // 1000.
        return size + lineDelimiterCount * (requested.text().length() - lineDelimiter.text().length());
    }

    public boolean sameContent(IFileContent other) {
        // Compares by hash only, so two contents with equal hashes count as the same whatever
        // their size or encoding; a null own hash never matches, not even another null.
        return other != null && hash != null && hash.equals(other.getHash());
    }

    public FileContent copy() {
        try {
            return (FileContent) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
