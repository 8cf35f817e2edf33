/*
 * Compares two states of a versionable, either as a bitmask or as a list of change-detail objects.
 * compare sets MOVE for a changed parent or name. It sets CONTENT when getChangeDetails returns
 * any detail or the user property maps differ, and returns SAME only when neither bit is set.
 * getChangeDetails looks only at a pair of files or a pair of symbolic links; for any other pair,
 * such as two folders or a file and a link, it returns an empty list.
 */
package com.ibm.team.filesystem.service.internal.changes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.internal.dto.ContentChangeDetail;
import com.ibm.team.filesystem.common.internal.dto.ContentTypeChangeDetail;
import com.ibm.team.filesystem.common.internal.dto.EncodingChangeDetail;
import com.ibm.team.filesystem.common.internal.dto.ExecutableBitChangeDetail;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.LineDelimiterChangeDetail;
import com.ibm.team.filesystem.common.internal.dto.SymbolicLinkChangeDetail;
import com.ibm.team.scm.common.IChangeDetail;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;

/** Compares two states of one versionable. */
public class DiffUtil {

    /** The states are the same in every compared respect. */
    public static final int SAME = 16;
    /** Content or attributes differ (content, content type, encoding, line delimiter, executable bit, link target, properties). */
    public static final int CONTENT = 4;
    /** Parent or name differ. */
    public static final int MOVE = 8;

    private DiffUtil() {
    }

    /** SAME, or the OR of CONTENT and MOVE for what differs between the two states. */
    public static int compare(IVersionable a, IVersionable b) {
        int diff = 0;
        if (!sameParent(a.getParent(), b.getParent()) || !Objects.equals(a.getName(), b.getName())) {
            diff |= MOVE;
        }
        if (!getChangeDetails(a, b).isEmpty() || !a.getUserProperties().equals(b.getUserProperties())) {
            diff |= CONTENT;
        }
        // SAME is 16, outside the 4 and 8 bits, so 0 is never returned. For example, a rename with
        // new content gives 8 | 4 = 12, and identical states give 16.
        return diff == 0 ? SAME : diff;
    }

    private static boolean sameParent(IFolderHandle a, IFolderHandle b) {
        // A null first parent matches only a null second parent. Otherwise the parents are
        // compared by item id through sameItemId.
        return a == null ? b == null : a.sameItemId(b);
    }

    /** One detail per attribute that differs between the two states of a file or link. */
    public static List<IChangeDetail> getChangeDetails(IVersionable before, IVersionable after) {
        List<IChangeDetail> details = new ArrayList<>();
        FilesystemDTOFactory f = FilesystemDTOFactory.eINSTANCE;
        if (before instanceof IFileItem && after instanceof IFileItem) {
            IFileItem b = (IFileItem) before;
            IFileItem a = (IFileItem) after;
            IFileContent bc = b.getContent();
            IFileContent ac = a.getContent();
            // Details for content, encoding and line delimiter are made only when both files have
            // content.
            if (bc != null && ac != null) {
                // sameContent decides whether the content differs. Each recorded hash string is
                // null when that side's hash is null.
                if (!bc.sameContent(ac)) {
                    ContentChangeDetail d = f.createContentChangeDetail();
                    d.setBeforeHashString(bc.getHash() == null ? null : bc.getHash().toString());
                    d.setAfterHashString(ac.getHash() == null ? null : ac.getHash().toString());
                    details.add(d);
                }
                if (!Objects.equals(bc.getCharacterEncoding(), ac.getCharacterEncoding())) {
                    EncodingChangeDetail d = f.createEncodingChangeDetail();
                    d.setBeforeCharacterEncoding(bc.getCharacterEncoding());
                    d.setAfterCharacterEncoding(ac.getCharacterEncoding());
                    details.add(d);
                }
                // The delimiters are compared with != rather than equals. The detail stores the
                // dbValue of each side.
                if (bc.getLineDelimiter() != ac.getLineDelimiter()) {
                    LineDelimiterChangeDetail d = f.createLineDelimiterChangeDetail();
                    d.setBeforeLineDelimiterValue(bc.getLineDelimiter().dbValue());
                    d.setAfterLineDelimiterValue(ac.getLineDelimiter().dbValue());
                    details.add(d);
                }
            } else if (bc != ac) {
                details.add(f.createContentChangeDetail());
            }
            // The content type and the executable bit are checked whether or not either file has
            // content.
            if (!Objects.equals(b.getContentType(), a.getContentType())) {
                ContentTypeChangeDetail d = f.createContentTypeChangeDetail();
                d.setBeforeContentType(b.getContentType());
                d.setAfterContentType(a.getContentType());
                details.add(d);
            }
            if (b.isExecutable() != a.isExecutable()) {
                ExecutableBitChangeDetail d = f.createExecutableBitChangeDetail();
                // Only the new executable value is stored; the bit is a boolean that differs, so
                // the old value is its negation.
                d.setExecutable(a.isExecutable());
                details.add(d);
            }
        } else if (before instanceof ISymbolicLink && after instanceof ISymbolicLink) {
            ISymbolicLink b = (ISymbolicLink) before;
            ISymbolicLink a = (ISymbolicLink) after;
            // One detail covers a change of target, of the directory flag, or of both. It carries
            // both sides of each, even when only one of them differs.
            if (!Objects.equals(b.getTarget(), a.getTarget()) || b.isDirectoryLink() != a.isDirectoryLink()) {
                SymbolicLinkChangeDetail d = f.createSymbolicLinkChangeDetail();
                d.setBeforeTarget(b.getTarget());
                d.setAfterTarget(a.getTarget());
                d.setBeforeDirectory(b.isDirectoryLink());
                d.setAfterDirectory(a.isDirectoryLink());
                details.add(d);
            }
        }
        return details;
    }
}
