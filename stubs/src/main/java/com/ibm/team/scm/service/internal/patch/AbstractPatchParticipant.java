/*
 * Stand-in for the SCM server's AbstractPatchParticipant (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.patch;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeDetail;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableChange;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;
import com.ibm.team.scm.common.internal.dto2.ChangeDetail;
import com.ibm.team.scm.common.internal.dto2.MoveChangeDetail;

/** The base of a patch participant: it makes, writes and reads the change details of a versionable's change, and applies the operations a client asks for on them. The base knows the move detail; participants add their own kinds. */
public abstract class AbstractPatchParticipant extends AbstractService {

    /** The serialized type of the move detail. */
    protected static final int MOVE_TYPE = 1;
    /** The flag that kind 2 sets on the details it resolves. */
    protected static final int RESOLVED_BY_REQUEST = 0x400;

    public List<IChangeDetail> createChangeDetails(IChange change, ICurrentPatchContext context) throws TeamRepositoryException {
        return createBasicChangeDetails(change, context);
    }

    /** A move detail when the change moves or renames the item. */
    protected List<IChangeDetail> createBasicChangeDetails(IChange change, ICurrentPatchContext context) throws TeamRepositoryException {
        List<IChangeDetail> details = new ArrayList<>();
        IVersionable before = context.getBeforeState(change.item());
        IVersionable after = context.getAfterState(change.item());
        if (before != null && after != null && (!Objects.equals(before.getName(), after.getName())
                || (before.getParent() == null ? after.getParent() != null : !before.getParent().sameItemId(after.getParent())))) {
            MoveChangeDetail move = new MoveChangeDetail();
            move.setBeforeName(before.getName());
            move.setAfterName(after.getName());
            move.setBeforeParent(before.getParent());
            move.setAfterParent(after.getParent());
            initializeChangeDetail(change.item(), move, context);
            details.add(move);
        }
        return details;
    }

    /** Ties a new detail to its item, unresolved, with its flags computed against the configuration. */
    protected void initializeChangeDetail(IVersionableHandle item, ChangeDetail detail, ICurrentPatchContext context) throws TeamRepositoryException {
        detail.setItem(item);
        detail.setResolved(false);
        calculateChangeKind(item, detail, context);
    }

    protected DataInputStream asDataInputStream(InputStream in) {
        return in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
    }

    protected DataOutputStream asDataOutputStream(OutputStream out) {
        return out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out);
    }

    protected int getChangeDetailType(IChangeDetail detail) {
        if (detail instanceof MoveChangeDetail) {
            return MOVE_TYPE;
        }
        throw new IllegalArgumentException(detail.getClass().getName());
    }

    protected void serializeChangeDetailFields(IChangeDetail detail, OutputStream output) throws IOException {
        MoveChangeDetail move = (MoveChangeDetail) detail;
        DataOutputStream out = asDataOutputStream(output);
        out.writeUTF(move.getBeforeName() == null ? "" : move.getBeforeName()); //$NON-NLS-1$
        out.writeUTF(move.getAfterName() == null ? "" : move.getAfterName()); //$NON-NLS-1$
    }

    protected IChangeDetail deserializeChangeDetail(InputStream input, int type) throws IOException {
        if (type != MOVE_TYPE) {
            throw new IOException("Unknown change detail type " + type); //$NON-NLS-1$
        }
        DataInputStream in = asDataInputStream(input);
        MoveChangeDetail move = new MoveChangeDetail();
        move.setBeforeName(in.readUTF());
        move.setAfterName(in.readUTF());
        return move;
    }

    /** Sets the detail's flags (0 applies cleanly, 1 conflicts, 2 item gone); true when they changed. */
    protected boolean calculateChangeKind(IVersionableHandle item, IChangeDetail detail, ICurrentPatchContext context) throws TeamRepositoryException {
        IVersionable latest = context.getLatestState(item);
        int flags;
        if (latest == null) {
            flags = 2;
        } else if (detail instanceof MoveChangeDetail) {
            MoveChangeDetail move = (MoveChangeDetail) detail;
            flags = Objects.equals(latest.getName(), move.getBeforeName()) || Objects.equals(latest.getName(), move.getAfterName()) ? 0 : 1;
        } else {
            flags = 0;
        }
        ChangeDetail cd = (ChangeDetail) detail;
        boolean changed = cd.getFlags() != flags;
        cd.setFlags(flags);
        return changed;
    }

    /** Applies the detail to the working copy: the proposed (after) values, or keeps the current ones. */
    protected boolean resolveChangeDetail(IVersionableHandle item, IChangeDetail detail, boolean resolveWithProposed, int flags,
            ICurrentPatchContext context) throws TeamRepositoryException {
        IVersionable latest = context.getLatestState(item);
        if (latest == null) {
            context.reportError(context.getLabelFor(item));
            return false;
        }
        if (resolveWithProposed && detail instanceof MoveChangeDetail) {
            MoveChangeDetail move = (MoveChangeDetail) detail;
            IVersionable wc = context.getWorkingCopy(item);
            wc.setName(move.getAfterName());
            if (move.getAfterParent() != null) {
                wc.setParent(move.getAfterParent());
            }
        }
        ((ChangeDetail) detail).setResolved(true);
        return true;
    }

    /** Puts the configuration's values back on the working copy. */
    protected boolean undoChangeDetail(IVersionableHandle item, IChangeDetail detail, int flags, ICurrentPatchContext context) throws TeamRepositoryException {
        IVersionable config = context.getConfigurationState(item);
        if (config == null) {
            context.reportError(context.getLabelFor(item));
            return false;
        }
        if (detail instanceof MoveChangeDetail) {
            IVersionable wc = context.getWorkingCopy(item);
            wc.setName(config.getName());
            wc.setParent(config.getParent());
        }
        ((ChangeDetail) detail).setResolved(false);
        return true;
    }

    /** Runs each requested operation on its detail. */
    public void applyChangeDetailOperations(IVersionableChange change, Collection<ICurrentPatchOperationDescriptor> operations, ICurrentPatchContext context)
            throws TeamRepositoryException {
        IVersionableHandle item = change.getVersionable();
        for (ICurrentPatchOperationDescriptor op : operations) {
            IChangeDetail detail = change.getChangeDetail(op.getChangeDetailId());
            ChangeDetail cd = (ChangeDetail) detail;
            switch (op.getKind()) {
            case 1:
                resolveChangeDetail(item, detail, true, op.getFlags(), context);
                break;
            case 2:
                if (!cd.isResolved()) {
                    cd.setResolved(true);
                    cd.setFlags(cd.getFlags() | RESOLVED_BY_REQUEST);
                }
                break;
            case 3:
                if ((cd.getFlags() & RESOLVED_BY_REQUEST) != 0) {
                    cd.setResolved(false);
                    cd.setFlags(cd.getFlags() & ~RESOLVED_BY_REQUEST);
                }
                break;
            case 4:
                if (detail.kind() == 0) {
                    resolveChangeDetail(item, detail, true, op.getFlags(), context);
                }
                break;
            case 5:
                undoChangeDetail(item, detail, op.getFlags(), context);
                break;
            default:
                calculateChangeKind(item, detail, context);
            }
        }
    }
}
