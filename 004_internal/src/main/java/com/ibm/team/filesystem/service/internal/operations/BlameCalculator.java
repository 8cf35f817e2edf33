package com.ibm.team.filesystem.service.internal.operations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSetHandle;

/**
 * Assigns each line of a file state to the change set that last changed it. The first change
 * processed gives the source content; each later change (walking back through the history) takes
 * the lines still traced to its after state, keeps tracing the lines that one of its before
 * states also has (matched by longest common subsequence), and is blamed for the others.
 */
public class BlameCalculator {

    private final ServiceHelper services;
    /**
     * Indexed by source line; null until the first change is processed. A null entry is a line not
     * yet blamed.
     */
    private IChangeSetHandle[] blame;
    /**
     * Counts the null entries of blame.
     */
    private int unassigned;
    /** For each state still of interest, the source lines traced to each of its lines. */
    private final Map<UUID, Map<Integer, List<Integer>>> traced = new HashMap<>();
    /** The lines of each state of interest, kept from when the state was a before state. */
    private final Map<UUID, String[]> contents = new HashMap<>();

    public BlameCalculator(ServiceHelper services) {
        this.services = services;
    }

    public ServiceHelper getServices() {
        return services;
    }

    /** True once the source content is known. */
    public boolean initialized() {
        return blame != null;
    }

    /** True when every source line has its change set. */
    public boolean complete() {
        return blame != null && unassigned == 0;
    }

    /** True when no line is left to trace, so older history need not be read. */
    public boolean done() {
        return blame != null && traced.isEmpty();
    }

    public boolean isInteresting(UUID state) {
        return blame == null || traced.containsKey(state);
    }

    /** The change set of each source line. */
    public IChangeSetHandle[] getBlame() {
        return blame.clone();
    }

    /**
     * Processes one change. afterContents is read only for the first change (the source); later
     * after states must have been before states of an earlier change. Lines of the after state found
     * in a before state are traced on into that state (the first before state that has them); the
     * rest are blamed on the change set. Before states whose content is missing take no lines.
     */
    public void processChange(IChangeSetHandle changeSet, String[] beforeContents, UUID[] beforeStates, UUID[] missingStates,
            String afterContents, UUID afterState) {
        // The first change sets up tracing: source line i maps to itself in the after state.
        // Example: 3 lines give {0:[0], 1:[1], 2:[2]}, with 3 unassigned.
        if (blame == null) {
            String[] lines = splitLines(afterContents);
            blame = new IChangeSetHandle[lines.length];
            unassigned = lines.length;
            Map<Integer, List<Integer>> identity = new HashMap<>();
            for (int i = 0; i < lines.length; i++) {
                List<Integer> l = new ArrayList<>(1);
                l.add(i);
                identity.put(i, l);
            }
            traced.put(afterState, identity);
            contents.put(afterState, lines);
        }
        // Removing the after state means each state is processed once. A change whose after state
        // is not traced does nothing.
        Map<Integer, List<Integer>> open = traced.remove(afterState);
        String[] afterLines = contents.remove(afterState);
        if (open == null || afterLines == null) {
            return;
        }
        // Before states are tried in order. Lines one of them takes are not offered to later ones.
        // The loop stops once every line is placed.
        for (int p = 0; p < beforeContents.length && !open.isEmpty(); p++) {
            // Reuses the stored lines of a state already of interest, so indexes traced into it
            // from other changes still refer to the same array.
            String[] parentLines = contents.containsKey(beforeStates[p]) ? contents.get(beforeStates[p]) : splitLines(beforeContents[p]);
            int[] match = matchLines(afterLines, parentLines);
            Map<Integer, List<Integer>> into = null;
            for (int line = 0; line < afterLines.length; line++) {
                List<Integer> sources = open.get(line);
                if (sources != null && match[line] >= 0) {
                    if (into == null) {
                        into = traced.computeIfAbsent(beforeStates[p], s -> new HashMap<>());
                        contents.put(beforeStates[p], parentLines);
                    }
                    // Paths that meet in one state can bring several source lines to one line, so
                    // the lists are merged.
                    into.computeIfAbsent(match[line], k -> new ArrayList<>()).addAll(sources);
                    open.remove(line);
                }
            }
        }
        // Lines found in no before state were introduced by this change set. A source line already
        // blamed keeps the change set met first, the newest in a backward walk.
        for (List<Integer> sources : open.values()) {
            for (int s : sources) {
                if (blame[s] == null) {
                    blame[s] = changeSet;
                    unassigned--;
                }
            }
        }
    }

    /** The lines of the text, without their delimiters; a delimiter at the end starts no further line. */
    public static String[] splitLines(String text) {
        // Null or empty text has no lines.
        if (text == null || text.isEmpty()) {
            return new String[0];
        }
        // The limit -1 keeps trailing empty parts, and only one is dropped. "a\nb\n" gives [a, b]
        // and "a\n\n" gives [a, ""]. "\r\n" is tried first, so it splits once.
        String[] lines = text.split("\r\n|\n|\r", -1); //$NON-NLS-1$
        return lines[lines.length - 1].isEmpty() ? java.util.Arrays.copyOf(lines, lines.length - 1) : lines;
    }

    /** For each line of a, the index of the line of b it is matched with in a longest common subsequence, or -1. */
    public static int[] matchLines(String[] a, String[] b) {
        int[] match = new int[a.length];
        java.util.Arrays.fill(match, -1);
        int start = 0;
        int endA = a.length;
        int endB = b.length;
        // A common prefix and suffix are matched directly to shrink the LCS table, which costs
        // (n+1)*(m+1) ints. Example: [x,y,z] against [x,q,z] leaves a 2x2 middle.
        while (start < endA && start < endB && a[start].equals(b[start])) {
            match[start] = start;
            start++;
        }
        // Bounded by start, so no line is matched both as prefix and as suffix.
        while (endA > start && endB > start && a[endA - 1].equals(b[endB - 1])) {
            match[--endA] = --endB;
        }
        int n = endA - start;
        int m = endB - start;
        int[][] lcs = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                // lcs[i][j] is the length of the longest common subsequence of the middle parts
                // from i and j onward.
                lcs[i][j] = a[start + i].equals(b[start + j]) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        // Equal lines are matched at once. Otherwise the walk skips the side that keeps the longer
        // subsequence, preferring to skip a line of a on a tie.
        for (int i = 0, j = 0; i < n && j < m;) {
            if (a[start + i].equals(b[start + j])) {
                match[start + i] = start + j;
                i++;
                j++;
            } else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
                i++;
            } else {
                j++;
            }
        }
        return match;
    }
}
