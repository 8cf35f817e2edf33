package com.ibm.team.filesystem.service.internal.rest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.filesystem.common.internal.dto.BasicChange;
import com.ibm.team.filesystem.common.internal.dto.ChangeSynopsis;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.filesystem.service.internal.changes.ChangeUtils;
import com.ibm.team.filesystem.service.internal.changes.PathCalculator;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.internal.rest.dto.ChangeDTO;
import org.apache.commons.logging.Log;

/** Fills the file-system parts of the change-set DTOs: paths of each change, and its text difference. */
public class FilesystemRestUtils {

    /**
     * This counter is shared by every call in this JVM, so two names made in the same millisecond
     * still differ.
     */
    private static final AtomicLong UNIQUE = new AtomicLong();

    private FilesystemRestUtils() {
    }

    /** Which contents get a text difference: no longer than the maximum (when set), and of a text content type (when prefixes or names are given). */
    public static class DiffLimits {
        private final Long maxLength;
        private final String[] textPrefixes;
        private final String[] textTypes;

        public DiffLimits(Long maxLength) {
            this(maxLength, null, null);
        }

        public DiffLimits(Long maxLength, String[] textPrefixes, String[] textTypes) {
            this.maxLength = maxLength;
            this.textPrefixes = textPrefixes;
            this.textTypes = textTypes;
        }

        public boolean allows(String contentType, long length) {
            // A null maximum means no length limit. A length equal to the maximum is allowed.
            if (maxLength != null && length > maxLength) {
                return false;
            }
            // With neither list given, every content type qualifies, null included.
            if ((textPrefixes == null || textPrefixes.length == 0) && (textTypes == null || textTypes.length == 0)) {
                return true;
            }
            // Once a list is given, a null content type never qualifies. Prefixes and names are
            // compared case-sensitively.
            if (contentType != null) {
                for (String p : textPrefixes == null ? new String[0] : textPrefixes) {
                    if (contentType.startsWith(p)) {
                        return true;
                    }
                }
                for (String t : textTypes == null ? new String[0] : textTypes) {
                    if (contentType.equals(t)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /** One change of a change set: its kind (the change's bits), item, summary and the paths before and after. */
    public static class ChangeInfo {
        public int kind;
        public IVersionableHandle statelessHandle;
        public IChangeSummary changeSummary;
        public String beforePath;
        public String afterPath;

        public String computeDiff(ChangeSetDiffComputer computer, int[] status) throws TeamRepositoryException {
            // The after path is preferred. The before path is used only when there is no after
            // path.
            return computer.computeDiff(changeSummary.beforeState(), changeSummary.afterState(), afterPath != null ? afterPath : beforePath, status);
        }
    }

    /** The change infos of the change set's changes, by item id, with paths as the context holds them (none without a context). */
    public static Map<UUID, ChangeInfo> computeChangeInfos(IChangeSet changeSet, IContextHandle context, IComponentHandle component, ServiceHelper services)
            throws TeamRepositoryException {
        ChangeUtils utils = new ChangeUtils(changeSet.changes(), BasicChange.class, false, false, false, Collections.emptyMap(), null, services, null);
        utils.calcLogicalChanges();
        // The order of these lists (adds, deletes, moves, modifies, noops) becomes the result's
        // iteration order.
        List<ChangeSynopsis> all = new ArrayList<>();
        all.addAll(utils.getAdds());
        all.addAll(utils.getDeletes());
        all.addAll(utils.getMoves());
        all.addAll(utils.getModifies());
        all.addAll(utils.getNoops());
        // The component is set on every change before paths are calculated for the context.
        for (ChangeSynopsis c : all) {
            c.setComponent(component);
        }
        if (context != null) {
            new PathCalculator(services, null).calculatePaths(context, component, all);
        }
        Map<UUID, IChange> changes = new HashMap<>();
        for (IChange change : changeSet.changes()) {
            // Raw changes are indexed by item id. A later change to the same item replaces an
            // earlier one.
            changes.put(change.item().getItemId(), change);
        }
        Map<UUID, ChangeInfo> result = new LinkedHashMap<>();
        for (ChangeSynopsis c : all) {
            ChangeInfo info = new ChangeInfo();
            IChange change = changes.get(c.getItem().getItemId());
            // An item with no raw change gets kind 0, and so never gets a diff.
            info.kind = change == null ? 0 : change.kind();
            // The handle carries the item id only, with no state.
            info.statelessHandle = (IVersionableHandle) c.getItem().getItemType().createItemHandle(c.getItem().getItemId(), null);
            info.changeSummary = c;
            info.beforePath = c.isChangeType(1) ? null : path(c.getSourceParentPath());
            // An empty destination path falls back to the source path.
            info.afterPath = c.isChangeType(2) ? null : path(c.getDestinationParentPath().isEmpty() ? c.getSourceParentPath() : c.getDestinationParentPath());
            result.put(c.getItem().getItemId(), info);
        }
        return result;
    }

    /** The path the path calculator found (root first, the item last) as names joined by "/"; null when none was found. */
    private static String path(List<INameItemPair> itemPath) {
        if (itemPath.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (INameItemPair pair : itemPath) {
            // Empty or null names are skipped. So names "", "src", "a.txt" give "/src/a.txt", and
            // nameless entries alone give "/".
            if (pair.getName() != null && !pair.getName().isEmpty()) {
                sb.append('/').append(pair.getName());
            }
        }
        return sb.length() == 0 ? "/" : sb.toString(); //$NON-NLS-1$
    }

    public static void fillInChangeSetDTO(List<ChangeDTO> changes, IChangeSet changeSet, Long maxDiffLength, IWorkspaceHandle workspace,
            IComponent component, ServiceHelper services, Log log) throws TeamRepositoryException {
        // No statuses are collected, and every modified change may get a diff. The workspace
        // serves as the path context.
        fillInChangeSetDTO(changes, null, changeSet, new DiffLimits(maxDiffLength), Integer.MAX_VALUE, workspace, component, services, log);
    }

    /**
     * Sets the paths of each change DTO and, for modified files within the limits, their text
     * difference; only the first maxChanges changes get differences. Where contentStatuses is
     * given, the status of each change's contents (0 present, or the deleted bits) is added to it.
     */
    public static void fillInChangeSetDTO(List<ChangeDTO> changes, List<Integer> contentStatuses, IChangeSet changeSet, DiffLimits limits,
            Integer maxChanges, IContextHandle context, IComponent component, ServiceHelper services, Log log) throws TeamRepositoryException {
        Map<UUID, ChangeInfo> infos = computeChangeInfos(changeSet, context, component, services);
        ChangeSetDiffComputer computer = new ChangeSetDiffComputer(changeSet, services, limits, log);
        int n = 0;
        for (ChangeDTO dto : changes) {
            // DTOs whose item is not among the change set's changes are skipped and add no status.
            // So contentStatuses can end up shorter than changes.
            ChangeInfo info = infos.get(UUID.valueOf(dto.getItemId()));
            if (info == null) {
                continue;
            }
            dto.setBeforePath(info.beforePath);
            dto.setAfterPath(info.afterPath);
            int[] status = new int[1];
            // n counts only changes with kind bit 2, because && skips the increment otherwise.
            // maxChanges must not be null, since it is unboxed here.
            if ((info.kind & 2) == 2 && n++ < maxChanges) {
                dto.setDiff(info.computeDiff(computer, status));
            }
            // A change without a computed diff reports status 0.
            if (contentStatuses != null) {
                contentStatuses.add(status[0]);
            }
        }
    }

    /** The prefix with a suffix no other call of this server run gave it (the second part names the context, may be null). */
    public static String generateUniqueName(String prefix, String context) {
        // For example, prefix "x" with context "c" gives "x_c_", then the current milliseconds,
        // "_" and the counter.
        return prefix + (context == null ? "" : "_" + context) + "_" + System.currentTimeMillis() + "_" + UNIQUE.incrementAndGet(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
}
