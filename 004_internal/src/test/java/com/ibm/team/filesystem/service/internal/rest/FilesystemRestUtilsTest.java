/*
 * Checks the length and content-type limits for diffs, and the unified diff text produced for a
 * small change.
 */
package com.ibm.team.filesystem.service.internal.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FilesystemRestUtilsTest {

    @Test
    void diffLimitsBoundLengthAndContentType() {
        // The limit of 100 applies to any content type: a length of 100 passes and 101 does not.
        FilesystemRestUtils.DiffLimits any = new FilesystemRestUtils.DiffLimits(100L);
        assertTrue(any.allows("application/octet-stream", 100));
        assertFalse(any.allows("text/plain", 101));
        // With no length limit, a type passes when it starts with text/ or equals application/xml,
        // even at 2^30 bytes. image/png matches neither.
        FilesystemRestUtils.DiffLimits text = new FilesystemRestUtils.DiffLimits(null, new String[] { "text/" }, new String[] { "application/xml" });
        assertTrue(text.allows("text/x-java", 1 << 30));
        assertTrue(text.allows("application/xml", 1));
        assertFalse(text.allows("image/png", 1));
    }

    @Test
    void unifiedDiffShowsChangedLinesWithContext() {
        String diff = ChangeSetDiffComputer.unifiedDiff("/p/a.txt", new String[] { "a", "b", "c" }, new String[] { "a", "B", "c", "d" });
        assertEquals("--- /p/a.txt\n+++ /p/a.txt\n@@ -1,3 +1,4 @@\n a\n-b\n+B\n c\n+d\n", diff);
    }
}
