/*
 * Drives BlameCalculator directly with processChange calls, newest change first. Each call passes
 * the change set, its parents' texts and state ids, and the new text with its own state id. After
 * a call, the state ids of parents that still own some lines become interesting. Processing cs1,
 * which has no parents, leaves the calculator done and complete, and getBlame then returns one
 * change set per line of the newest text. matchLines is also checked on its own.
 */
package com.ibm.team.filesystem.service.internal.operations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;

class BlameCalculatorTest {

    /**
     * A handle with a fresh item id and no state, enough to tell change sets apart in the blame
     * array.
     */
    private static IChangeSetHandle cs() {
        return (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(UUID.generate(), null);
    }

    @Test
    void linesKeptFromTheParentAreBlamedOnTheChangeThatAddedThem() {
        UUID s1 = UUID.generate();
        UUID s2 = UUID.generate();
        IChangeSetHandle cs1 = cs();
        IChangeSetHandle cs2 = cs();
        BlameCalculator blame = new BlameCalculator(null);
        assertFalse(blame.initialized());
        // newest first: cs2 turned "a c" into "a b c"; cs1 added the file
        blame.processChange(cs2, new String[] { "a\nc" }, new UUID[] { s1 }, new UUID[0], "a\nb\nc", s2);
        assertTrue(blame.initialized());
        assertFalse(blame.complete());
        // s2 is the state of the text just processed, so it is not interesting; s1, the parent
        // that still holds lines a and c, is.
        assertFalse(blame.isInteresting(s2));
        assertTrue(blame.isInteresting(s1));
        blame.processChange(cs1, new String[0], new UUID[0], new UUID[0], null, s1);
        assertTrue(blame.done());
        assertTrue(blame.complete());
        // Lines a and c came through unchanged from cs1's text and b was new in cs2, giving cs1,
        // cs2, cs1.
        assertArrayEquals(new IChangeSetHandle[] { cs1, cs2, cs1 }, blame.getBlame());
    }

    @Test
    void aLineSeveralParentsHaveIsTracedIntoTheFirstOfThem() {
        UUID merged = UUID.generate();
        UUID left = UUID.generate();
        UUID right = UUID.generate();
        IChangeSetHandle merge = cs();
        BlameCalculator blame = new BlameCalculator(null);
        // Each parent text is one newline-separated string, and the arrays of parent texts and
        // parent state ids line up by index.
        blame.processChange(merge, new String[] { "x\ny", "y\nz" }, new UUID[] { left, right }, new UUID[0], "x\ny\nz", merged);
        // x and y go to the left parent, z to the right; nothing is the merge's own line
        assertTrue(blame.isInteresting(left));
        assertTrue(blame.isInteresting(right));
        // Neither parent has been processed yet, so their lines remain unassigned.
        assertFalse(blame.complete());
    }

    @Test
    void matchLinesFollowsALongestCommonSubsequence() {
        // For each line of the first array, the result gives its index in the second under a
        // longest common subsequence, or -1 when unmatched: a maps to 0, b has no match, c maps to
        // 1 and d to 3, skipping x at 2.
        int[] m = BlameCalculator.matchLines(new String[] { "a", "b", "c", "d" }, new String[] { "a", "c", "x", "d" });
        assertArrayEquals(new int[] { 0, -1, 1, 3 }, m);
    }
}
