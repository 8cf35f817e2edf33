package com.ibm.team.filesystem.service.internal.rest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.filesystem.service.internal.operations.BlameCalculator;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.VersionedContentDeleted;
import com.ibm.team.scm.service.IScmItemService;
import org.apache.commons.logging.Log;

/** Computes the text differences of the changes of one change set, within the limits on length and content type. */
public class ChangeSetDiffComputer {

    /** Status bit: the content of the before state is deleted. */
    public static final int BEFORE_DELETED = 1;
    /** Status bit: the content of the after state is deleted. */
    public static final int AFTER_DELETED = 2;

    private final IChangeSet changeSet;
    private final ServiceHelper services;
    private final FilesystemRestUtils.DiffLimits limits;
    private final Log log;

    public ChangeSetDiffComputer(IChangeSet changeSet, ServiceHelper services, FilesystemRestUtils.DiffLimits limits, Log log) {
        this.changeSet = changeSet;
        this.services = services;
        this.limits = limits;
        this.log = log;
    }

    public IChangeSet getChangeSet() {
        return changeSet;
    }

    /**
     * The unified difference from the before state's text to the after state's (either may be
     * null: an add or a delete), or null when a state is not a text file or is longer than the
     * limit. Deleted contents set their bit in status[0] and count as empty. Without a path the
     * diff is headed by the item's name.
     */
    public String computeDiff(IVersionableHandle before, IVersionableHandle after, String path, int[] status) throws TeamRepositoryException {
        // Both states are read before either result is checked, so status[0] may collect both
        // deleted bits. status needs at least one element.
        String[] a = text(before, BEFORE_DELETED, status);
        String[] b = text(after, AFTER_DELETED, status);
        if (a == null || b == null) {
            return null;
        }
        if (path == null) {
            // The name comes from the after state when there is one, otherwise from the before
            // state.
            path = services.getScmItemService().fetchState(after != null ? after : before, IScmItemService.COMPLETE).getName();
        }
        return unifiedDiff(path, a, b);
    }

    private String[] text(IVersionableHandle state, int deletedBit, int[] status) throws TeamRepositoryException {
        if (state == null) {
            // A missing state reads as no lines. So an add shows every line as inserted, and a
            // delete shows every line as removed.
            return new String[0];
        }
        IVersionable v = services.getScmItemService().fetchState(state, IScmItemService.COMPLETE);
        // A state that is not a file, or has no content, gives no diff at all.
        if (!(v instanceof IFileItem) || ((IFileItem) v).getContent() == null) {
            return null;
        }
        IFileItem file = (IFileItem) v;
        IFileContent content = file.getContent();
        if (!limits.allows(file.getContentType(), content.getRawLength())) {
            return null;
        }
        // The size hint is capped at Integer.MAX_VALUE so the cast to int cannot wrap for very
        // large lengths.
        UnsynchronizedByteArrayOutputStream out = new UnsynchronizedByteArrayOutputStream((int) Math.min(content.getRawLength(), Integer.MAX_VALUE));
        try {
            services.getContentService().fetchContentTrusted(state, content.getHash(), out);
        } catch (VersionedContentDeleted e) {
            status[0] |= deletedBit;
            return new String[0];
        }
        try {
            String encoding = content.getCharacterEncoding();
            return BlameCalculator.splitLines(encoding == null ? out.toString() : out.toString(encoding));
        } catch (UnsupportedEncodingException e) {
            // An encoding the platform does not support is logged and gives no diff.
            log.warn(e.getMessage(), e);
            return null;
        }
    }

    /** A unified difference of the two line lists, with three lines of context, under the given path. */
    static String unifiedDiff(String path, String[] a, String[] b) {
        // match[i] is the index in b of a's line i, or negative when it has none. j only moves
        // forward, so matches must rise with i.
        int[] match = BlameCalculator.matchLines(a, b);
        // Each op is {kind, index in a, index in b}, with -1 where the line is absent from that
        // side.
        List<int[]> ops = new ArrayList<>();
        int j = 0;
        for (int i = 0; i < a.length; i++) {
            if (match[i] < 0) {
                ops.add(new int[] { '-', i, -1 });
                continue;
            }
            // Lines of b before the next matched line are insertions, listed ahead of that context
            // line.
            while (j < match[i]) {
                ops.add(new int[] { '+', -1, j++ });
            }
            ops.add(new int[] { ' ', i, j++ });
        }
        // Whatever of b follows the last match is inserted at the end.
        while (j < b.length) {
            ops.add(new int[] { '+', -1, j++ });
        }
        StringBuilder sb = new StringBuilder();
        sb.append("--- ").append(path).append('\n').append("+++ ").append(path).append('\n'); //$NON-NLS-1$ //$NON-NLS-2$
        int k = 0;
        while (k < ops.size()) {
            if (ops.get(k)[0] == ' ') {
                k++;
                continue;
            }
            // A hunk opens with up to three context lines before its first change.
            int start = Math.max(0, k - 3);
            int end = k;
            // Changes separated by six or fewer context lines share a hunk. Seven context lines in
            // a row close it.
            for (int gap = 0; end < ops.size() && gap <= 6; end++) {
                gap = ops.get(end)[0] == ' ' ? gap + 1 : 0;
            }
            // This trims the hunk back to at most three trailing context lines. For example, a
            // change followed by seven context lines keeps three.
            while (end > k && ops.get(end - 1)[0] == ' ' && trailing(ops, end) > 3) {
                end--;
            }
            // A side with no lines in the hunk keeps start -1, so its header reads 0,0, as for an
            // add or a delete.
            int aStart = -1, bStart = -1, aLen = 0, bLen = 0;
            for (int x = start; x < end; x++) {
                int[] op = ops.get(x);
                if (op[1] >= 0) {
                    aStart = aStart < 0 ? op[1] : aStart;
                    aLen++;
                }
                if (op[2] >= 0) {
                    bStart = bStart < 0 ? op[2] : bStart;
                    bLen++;
                }
            }
            // Line numbers in the header are 1-based.
            sb.append("@@ -").append(aStart + 1).append(',').append(aLen).append(" +").append(bStart + 1).append(',').append(bLen).append(" @@\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            for (int x = start; x < end; x++) {
                int[] op = ops.get(x);
                // Insertions print b's line. Removals and context print a's line, which for
                // context equals b's.
                sb.append((char) op[0]).append(op[0] == '+' ? b[op[2]] : a[op[1]]).append('\n');
            }
            k = end;
        }
        return sb.toString();
    }

    /**
     * Counts the context ops directly before end.
     */
    private static int trailing(List<int[]> ops, int end) {
        int n = 0;
        for (int x = end - 1; x >= 0 && ops.get(x)[0] == ' '; x--) {
            n++;
        }
        return n;
    }
}
