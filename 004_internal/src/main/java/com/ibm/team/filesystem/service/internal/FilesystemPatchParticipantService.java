/*
 * Computes, serializes, checks and applies the file-system change details for the patch machinery:
 * symbolic link target, content hash, encoding, line delimiter, content type and executable bit.
 * Any other detail goes to the base participant. createChangeDetails builds details by comparing
 * an item's before and after states. getChangeDetailType, serializeChangeDetailFields and
 * deserializeChangeDetail share integer tags so each detail survives a round trip through a
 * stream. calculateChangeKind flags each detail against the latest state. Link, type and
 * executable details are undone or resolved one at a time, while content, encoding and delimiter
 * operations are grouped into one pass that may write and store new content.
 */
package com.ibm.team.filesystem.service.internal;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IContentChangeDetail;
import com.ibm.team.filesystem.common.IEncodingChangeDetail;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.ILineDelimiterChangeDetail;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.ISymbolicLinkChangeDetail;
import com.ibm.team.filesystem.common.ISymbolicLinkHandle;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.FilesystemFactory;
import com.ibm.team.filesystem.common.internal.dto.ContentChangeDetail;
import com.ibm.team.filesystem.common.internal.dto.ContentTypeChangeDetail;
import com.ibm.team.filesystem.common.internal.dto.EncodingChangeDetail;
import com.ibm.team.filesystem.common.internal.dto.ExecutableBitChangeDetail;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.LineDelimiterChangeDetail;
import com.ibm.team.filesystem.common.internal.dto.SymbolicLinkChangeDetail;
import com.ibm.team.filesystem.common.util.LineDelimiterUtil;
import com.ibm.team.filesystem.common.util.LineDelimiterVerifier;
import com.ibm.team.filesystem.service.internal.rest.ServerFileContentInputStreamProvider;
import com.ibm.team.internal.repository.rcp.streams.LengthCountingInputStream;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.ReaderToInputStream;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentHashAlgorithmException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeDetail;
import com.ibm.team.scm.common.IMoveChangeDetail;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableChange;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.ICurrentPatchOperationDescriptor;
import com.ibm.team.scm.common.internal.dto2.ChangeDetail;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.patch.AbstractPatchParticipant;
import com.ibm.team.scm.service.internal.patch.ICurrentPatchContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.osgi.util.NLS;

/**
 * Patch participant for file items and symbolic links; every override hands types it does not know
 * to the superclass.
 */
public class FilesystemPatchParticipantService extends AbstractPatchParticipant {

    /**
     * Tags returned by getChangeDetailType and matched in deserializeChangeDetail, one per detail
     * class handled here; both methods must agree, and these checks run before the superclass
     * fallback, so a superclass tag with the same value would be read as a file-system detail.
     */
    private static final int LINK_TYPE = 257;
    private static final int CONTENT_TYPE = 258;
    private static final int MIME_TYPE_TYPE = 259;
    private static final int EXECUTABLE_BIT_TYPE = 260;
    private static final int ENCODING_TYPE = 261;
    private static final int LINE_DELIMITER_TYPE = 262;


    /**
     * Starts from the superclass's basic details and appends file-system details when both states
     * exist. For example, a file whose bytes changed and whose delimiter went from one value to
     * another, with the same encoding, yields a line delimiter detail and a content detail. If the
     * content type also changed, a content type detail is added as well.
     */
    @SuppressWarnings("deprecation")
    public List<IChangeDetail> createChangeDetails(IChange change, ICurrentPatchContext portingData) throws TeamRepositoryException {
        // This list is both the base result and the list that the extra details are appended to,
        // so it is returned even when nothing is added.
        List<IChangeDetail> changeDetails = createBasicChangeDetails(change, portingData);

        IVersionable before = portingData.getBeforeState(change.item());
        IVersionable after = portingData.getAfterState(change.item());

        // An added or deleted item has one missing state; every comparison below needs both, so
        // such items get only the basic details.
        if (before == null || after == null)
            return changeDetails;

        List<IChangeDetail> moreChanges = new ArrayList<IChangeDetail>();
        // If the versionable is a symlink, add a symlink change detail
        if (change.item() instanceof ISymbolicLinkHandle) {
            ISymbolicLink beforeLink = (ISymbolicLink) before;
            ISymbolicLink afterLink = (ISymbolicLink) after;

            // If either the target or the "is a directory" status differ
            if (hasChange(beforeLink, afterLink)) {
                SymbolicLinkChangeDetail slcd = FilesystemDTOFactory.eINSTANCE.createSymbolicLinkChangeDetail();
                slcd.setBeforeTarget(beforeLink.getTarget());
                slcd.setAfterTarget(afterLink.getTarget());
                slcd.setBeforeDirectory(beforeLink.isDirectoryLink());
                slcd.setAfterDirectory(afterLink.isDirectoryLink());
                // Each detail goes through initializeChangeDetail with the item and context before
                // it is added, as the other detail types below also do.
                initializeChangeDetail(change.item(), slcd, portingData);
                moreChanges.add(slcd);
            }
        }
        if (change.item() instanceof IFileItemHandle) {
            IFileItem beforeState = (IFileItem) before;
            IFileItem afterState = (IFileItem) after;

            // If the content differs
            if (hasContentChange(beforeState, afterState)) {
                IFileContent beforeContent =  beforeState.getContent();
                IFileContent afterContent = afterState.getContent();
                // sameEncoding treats two null encodings as equal, so a file without an encoding
                // on both sides produces no encoding detail.
                if (!sameEncoding(beforeContent.getCharacterEncoding(), afterContent.getCharacterEncoding())) {
                    EncodingChangeDetail cd = FilesystemDTOFactory.eINSTANCE.createEncodingChangeDetail();
                    cd.setBeforeCharacterEncoding(beforeContent.getCharacterEncoding());
                    cd.setAfterCharacterEncoding(afterContent.getCharacterEncoding());
                    initializeChangeDetail(change.item(), cd, portingData);
                    moreChanges.add(cd);
                }
                
                // Delimiters are stored in the detail as their integer dbValue, which is also the
                // form written to the stream.
                if (!beforeContent.getLineDelimiter().equals(afterContent.getLineDelimiter())) {
                    LineDelimiterChangeDetail cd = FilesystemDTOFactory.eINSTANCE.createLineDelimiterChangeDetail();
                    cd.setBeforeLineDelimiterValue(beforeContent.getLineDelimiter().dbValue());
                    cd.setAfterLineDelimiterValue(afterContent.getLineDelimiter().dbValue());
                    initializeChangeDetail(change.item(), cd, portingData);
                    moreChanges.add(cd);
                }
                
                // Hashes are stored as strings; a content change with an identical hash, such as
                // one that differs only in encoding, gets no content detail.
                if (!beforeContent.getHash().equals(afterContent.getHash())) {
                    ContentChangeDetail contentChangeDetail = FilesystemDTOFactory.eINSTANCE.createContentChangeDetail();
                    contentChangeDetail.setBeforeHashString(beforeContent.getHash().toString());
                    contentChangeDetail.setAfterHashString(afterContent.getHash().toString());
                    initializeChangeDetail(change.item(), contentChangeDetail, portingData);
                    moreChanges.add(contentChangeDetail);
                }
            }
            
            // Content type is compared outside the content block, so a type-only change still
            // produces a detail; the before type must be non-null for this equals call.
            String beforeContentType = beforeState.getContentType();
            String afterContentType = afterState.getContentType();
            if (!beforeContentType.equals(afterContentType)) {
                ContentTypeChangeDetail mtcd = FilesystemDTOFactory.eINSTANCE.createContentTypeChangeDetail();
                mtcd.setBeforeContentType(beforeContentType);
                mtcd.setAfterContentType(afterContentType);
                initializeChangeDetail(change.item(), mtcd, portingData);
                moreChanges.add(mtcd);
            }
            
            // Only the after value is recorded, because for a boolean the before value is its
            // negation.
            if (beforeState.isExecutable() != afterState.isExecutable()) {
                ExecutableBitChangeDetail ebcd = FilesystemDTOFactory.eINSTANCE.createExecutableBitChangeDetail();
                ebcd.setExecutable(afterState.isExecutable());
                initializeChangeDetail(change.item(), ebcd, portingData);
                moreChanges.add(ebcd);
            }
        }

        // The extra details always follow the basic ones in the returned list.
        if (!moreChanges.isEmpty()) {
            changeDetails.addAll(moreChanges);
        }
        
        return changeDetails;
    }

    /**
     * What counts as the same content is left to IFileContent.sameContent.
     */
    private boolean hasContentChange(IFileItem beforeState, IFileItem afterState) {
        return !beforeState.getContent().sameContent(afterState.getContent());
    }

    /**
     * True when either the directory flag or the target string differs; the target must be
     * non-null for the equals call.
     */
    private boolean hasChange(ISymbolicLink beforeLink, ISymbolicLink afterLink) {
        if (beforeLink.isDirectoryLink() != afterLink.isDirectoryLink()) {
            return true;
        }
        else {
            if (!beforeLink.getTarget().equals(afterLink.getTarget())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps each file-system detail class to its stream tag; any other class gets the superclass
     * tag.
     */
    @Override
    protected int getChangeDetailType(IChangeDetail changeDetail) {
        if (changeDetail instanceof SymbolicLinkChangeDetail)
            return LINK_TYPE;
        if (changeDetail instanceof ContentChangeDetail)
            return CONTENT_TYPE;
        if (changeDetail instanceof ExecutableBitChangeDetail)
            return EXECUTABLE_BIT_TYPE;
        if (changeDetail instanceof ContentTypeChangeDetail)
            return MIME_TYPE_TYPE;
        if (changeDetail instanceof EncodingChangeDetail)
            return ENCODING_TYPE;
        if (changeDetail instanceof LineDelimiterChangeDetail)
            return LINE_DELIMITER_TYPE;

        return super.getChangeDetailType(changeDetail);
    }

    /**
     * Writes the fields of each detail in a fixed order that deserializeChangeDetail reads back in
     * exactly the same order. For example, a link detail is written as before target, after
     * target, before directory flag, then after directory flag. writeUTF uses a two-byte length
     * prefix, so a string whose encoded form exceeds 65535 bytes throws UTFDataFormatException.
     */
    @Override
    protected void serializeChangeDetailFields(IChangeDetail cd, OutputStream output) throws IOException {
        
        if (cd instanceof LineDelimiterChangeDetail) {
            LineDelimiterChangeDetail ldcd = (LineDelimiterChangeDetail) cd;
            DataOutputStream dos = asDataOutputStream(output);
            // Each delimiter goes out as a four-byte int holding the dbValue stored by
            // createChangeDetails.
            dos.writeInt(ldcd.getBeforeLineDelimiterValue());
            dos.writeInt(ldcd.getAfterLineDelimiterValue());
        } else if (cd instanceof EncodingChangeDetail) {
            EncodingChangeDetail ecd = (EncodingChangeDetail) cd;
            DataOutputStream dos = asDataOutputStream(output);
            dos.writeUTF(ecd.getBeforeCharacterEncoding());
            dos.writeUTF(ecd.getAfterCharacterEncoding());
        }
        else if (cd instanceof ContentChangeDetail ) {
            DataOutputStream dos = asDataOutputStream(output);
            ContentChangeDetail ccd = (ContentChangeDetail) cd;
            // Hash strings are written before-then-after, matching the reads for CONTENT_TYPE.
            dos.writeUTF(ccd.getBeforeHashString());
            dos.writeUTF(ccd.getAfterHashString());
        } 
        else if (cd instanceof SymbolicLinkChangeDetail) {
            DataOutputStream dos = asDataOutputStream(output);
            SymbolicLinkChangeDetail slcd = (SymbolicLinkChangeDetail) cd;
            dos.writeUTF(slcd.getBeforeTarget());
            dos.writeUTF(slcd.getAfterTarget());
            // Each directory flag is a single byte, after both target strings.
            dos.writeBoolean(slcd.isBeforeDirectory());
            dos.writeBoolean(slcd.isAfterDirectory());
        }
        else if (cd instanceof ContentTypeChangeDetail) {
            ContentTypeChangeDetail mtcd = (ContentTypeChangeDetail) cd;
            DataOutputStream dos = asDataOutputStream(output);
            dos.writeUTF(mtcd.getBeforeContentType());
            dos.writeUTF(mtcd.getAfterContentType());
        }
        else if (cd instanceof ExecutableBitChangeDetail) {
            ExecutableBitChangeDetail ebcd = (ExecutableBitChangeDetail) cd;
            DataOutputStream dos = asDataOutputStream(output);
            // One boolean is enough because the detail holds only the after executable value.
            dos.writeBoolean(ebcd.isExecutable());
        }
        else {
            // Types this class does not know are written by the superclass.
            super.serializeChangeDetailFields(cd, output);
        }
    }

    /**
     * Rebuilds a detail from its tag by reading fields in the same order
     * serializeChangeDetailFields wrote them. A stream that ends early makes the DataInputStream
     * read throw EOFException. Tags not listed here go to the superclass.
     */
    @Override
    protected IChangeDetail deserializeChangeDetail(InputStream input, int type) throws IOException {
        if (type == CONTENT_TYPE) {
            DataInputStream dis = asDataInputStream(input);
            ContentChangeDetail bccd = FilesystemDTOFactory.eINSTANCE.createContentChangeDetail();
            bccd.setBeforeHashString(dis.readUTF());
            bccd.setAfterHashString(dis.readUTF());
            return bccd;
        } 
        if (type == ENCODING_TYPE) {
            DataInputStream dis = asDataInputStream(input);
            EncodingChangeDetail cd = FilesystemDTOFactory.eINSTANCE.createEncodingChangeDetail();
            cd.setBeforeCharacterEncoding(dis.readUTF());
            cd.setAfterCharacterEncoding(dis.readUTF());
            return cd;
        } 
        if (type == LINE_DELIMITER_TYPE) {
            DataInputStream dis = asDataInputStream(input);
            LineDelimiterChangeDetail cd = FilesystemDTOFactory.eINSTANCE.createLineDelimiterChangeDetail();
            // The delimiter ints are restored as raw values, as written in
            // serializeChangeDetailFields.
            cd.setBeforeLineDelimiterValue(dis.readInt());
            cd.setAfterLineDelimiterValue(dis.readInt());
            return cd;
        } 

        if (type == LINK_TYPE) {
            DataInputStream dis = asDataInputStream(input);
            SymbolicLinkChangeDetail slcd = FilesystemDTOFactory.eINSTANCE.createSymbolicLinkChangeDetail();
            slcd.setBeforeTarget(dis.readUTF());
            slcd.setAfterTarget(dis.readUTF());
            // The directory flags follow both target strings, matching the write order.
            slcd.setBeforeDirectory(dis.readBoolean());
            slcd.setAfterDirectory(dis.readBoolean());
            return slcd;
        } 
        
        if (type == MIME_TYPE_TYPE) {
            DataInputStream dis = asDataInputStream(input);
            ContentTypeChangeDetail mtcd = FilesystemDTOFactory.eINSTANCE.createContentTypeChangeDetail();
            mtcd.setBeforeContentType(dis.readUTF());
            mtcd.setAfterContentType(dis.readUTF());
            return mtcd;
        }
        if (type == EXECUTABLE_BIT_TYPE) {
            DataInputStream dis = asDataInputStream(input);
            ExecutableBitChangeDetail ebcd = FilesystemDTOFactory.eINSTANCE.createExecutableBitChangeDetail();
            // The before executable value is not stored; it is the negation of this one.
            ebcd.setExecutable(dis.readBoolean());
            return ebcd;
        }
        return super.deserializeChangeDetail(input, type);
    }

    /**
     * Sets a detail's flags by comparing the latest state of the item with the detail's before and
     * after values, and returns whether the flags changed. The result is 2 when there is no latest
     * state. It is 0 when the latest state id equals the before state id and the detail is not a
     * move. Otherwise, per type, it is 0 when the latest value matches the before or the after
     * value and 1 when it matches neither. For example, a content detail from hash A to B, with
     * the latest hash C, gets 1.
     */
    @Override
    protected boolean calculateChangeKind(IVersionableHandle versionableHandle, IChangeDetail detail, ICurrentPatchContext portingData) throws TeamRepositoryException {
        IVersionable configurationState= portingData.getLatestState(versionableHandle);
        IVersionable beforeState = portingData.getBeforeState(versionableHandle);
        // The old flags are read before they are overwritten, so the return value can report a
        // change.
        int oldFlags = ((ChangeDetail)detail).getFlags();
        int newFlags = 0;
        
        if (configurationState == null) {
            // With no latest state there is nothing to compare, so every detail type gets 2 here.
            newFlags = 2; 
        } else if (configurationState.getStateId() != null 
                && configurationState.getStateId().equals(beforeState.getStateId()) 
                && !(detail instanceof IMoveChangeDetail)) {
            // The latest state is the before state itself, so nothing has diverged; move details
            // skip this shortcut and are judged by the checks below or by the superclass.
            newFlags = 0;
        } else if (detail instanceof LineDelimiterChangeDetail) {
            LineDelimiterChangeDetail cd = (LineDelimiterChangeDetail) detail;
            IFileItem file = (IFileItem) configurationState;
            // For example, with a before delimiter of one kind, an after delimiter of another, and
            // latest content on a third, the result is 1; matching either side gives 0.
            if (!file.getContent().getLineDelimiter().equals(cd.getBeforeLineDelimiter()) && !file.getContent().getLineDelimiter().equals(cd.getAfterLineDelimiter())) {
                newFlags = 1;
            } else {
                newFlags = 0;
            }
        } else if (detail instanceof EncodingChangeDetail) {
            EncodingChangeDetail cd = (EncodingChangeDetail) detail;
            IFileItem file = (IFileItem) configurationState;
            // Uses the null-aware sameEncoding, so a null latest encoding matches only a null
            // before or after encoding.
            if (!sameEncoding(file.getContent().getCharacterEncoding(), cd.getBeforeCharacterEncoding()) && !sameEncoding(file.getContent().getCharacterEncoding(), cd.getAfterCharacterEncoding())) {
                newFlags = 1;
            } else {
                newFlags = 0;
            }
        } else if (detail instanceof ContentChangeDetail) {
            ContentChangeDetail cd = (ContentChangeDetail) detail;
            // The before and after hashes both count as no divergence, so content already at the
            // proposed state also gets 0.
            if (stateMatchesBeforeValues(cd, (IFileItem) configurationState)) {
                newFlags = 0;
            } else if (stateMatchesAfterValues(cd, (IFileItem) configurationState)) {
                newFlags = 0;
            } else {
                newFlags = 1;
            }
        } else if (detail instanceof SymbolicLinkChangeDetail) {
            SymbolicLinkChangeDetail cd = (SymbolicLinkChangeDetail) detail;
            ISymbolicLink configLink = (ISymbolicLink) configurationState;
            // A link matches only when both the target and the directory flag equal one side of
            // the detail.
            if (stateMatchesBeforeValues(cd, configLink)) {
                newFlags = 0;
            } else if (stateMatchesAfterValues(cd, configLink)) {
                newFlags = 0;
            } else {
                newFlags = 1;
            }
        } else if (detail instanceof ContentTypeChangeDetail) {
            ContentTypeChangeDetail cd = (ContentTypeChangeDetail) detail;
            IFileItem configFile = (IFileItem) configurationState;
            // The latest content type must be non-null for these equals calls.
            if (configFile.getContentType().equals(cd.getBeforeContentType()) || configFile.getContentType().equals(cd.getAfterContentType())) {
                newFlags = 0;
            } else {
                newFlags = 1;
            }
        } else if (detail instanceof ExecutableBitChangeDetail) {
            // A boolean always equals either the before or the after value, so an executable
            // detail can never diverge and always gets 0.
            newFlags = 0;
        } else {
            // The superclass sets its own flags and result, so this path skips setFlags below.
            return super.calculateChangeKind(versionableHandle, detail, portingData);
        }
        ((ChangeDetail) detail).setFlags(newFlags);
        if (oldFlags != newFlags) {
            return true;
        } else {
            return  false;
        }
    }

    /**
     * Compares the detail's before hash object with the hash of the given state's content.
     */
    private boolean stateMatchesBeforeValues(ContentChangeDetail cd, IFileItem configurationState) {
        IFileContent content = configurationState.getContent();
        return cd.getBeforeContentHash().equals(content.getHash());
    }

    /**
     * Same as the before check, but against the detail's after hash.
     */
    private boolean stateMatchesAfterValues(ContentChangeDetail cd, IFileItem configurationState) {
        IFileContent content = configurationState.getContent();
        return cd.getAfterContentHash().equals(content.getHash());
    }

    /**
     * Null-aware string equality: ("UTF-8", "UTF-8") gives true, (null, null) gives true through
     * the reference check, and ("UTF-8", null) gives false.
     */
    private boolean sameEncoding(String beforeCharacterEncoding, String afterCharacterEncoding) {
        if (beforeCharacterEncoding != null && afterCharacterEncoding != null)
            return beforeCharacterEncoding.equals(afterCharacterEncoding);
        else {
            return afterCharacterEncoding == beforeCharacterEncoding;
        }
    }

    /**
     * True only when the link's target and directory flag both equal the after values of the
     * detail.
     */
    private boolean stateMatchesAfterValues(ISymbolicLinkChangeDetail changeDetail, ISymbolicLink link) {
        if (link.getTarget().equals(changeDetail.getAfterTarget()) && link.isDirectoryLink() == changeDetail.isAfterDirectory())
            return true;

        return false;
    }

    /**
     * True only when the link's target and directory flag both equal the before values of the
     * detail.
     */
    private boolean stateMatchesBeforeValues(ISymbolicLinkChangeDetail changeDetail, ISymbolicLink link) {
        if (link.getTarget().equals(changeDetail.getBeforeTarget()) && link.isDirectoryLink() == changeDetail.isBeforeDirectory())
            return true;

        return false;
    }

    /**
     * Reverts one detail in the working copy and marks it unresolved, returning true on success.
     * Bit 1 of flags forces the revert even when the latest state has moved away from the after
     * value. Encoding, delimiter and content details throw here; applyChangeDetailOperations takes
     * them out of the list passed to the superclass and handles them in
     * applyContentRelatedOperations.
     */
    @Override
    protected boolean undoChangeDetail(IVersionableHandle versionable, IChangeDetail detail, int flags, ICurrentPatchContext versionablePortingData) throws TeamRepositoryException {
        boolean force = (flags & 1) != 0;
       
        IVersionable latest = versionablePortingData.getLatestState(versionable);
        // Without a latest state nothing can be reverted; the error is reported and false is
        // returned.
        if (latest == null) {
            versionablePortingData.reportError(NLS.bind(Messages.getString("FilesystemPortingParticipantService.0"), //$NON-NLS-1$
                    versionablePortingData.getLabelFor(versionable)));
        } else {
        
            if (detail instanceof IEncodingChangeDetail) {
                throw new UnsupportedOperationException();
                
            } else if (detail instanceof ILineDelimiterChangeDetail) {
                throw new UnsupportedOperationException();
    
            } else if (detail instanceof ISymbolicLinkChangeDetail) {
                ISymbolicLinkChangeDetail linkChangeDetail = (ISymbolicLinkChangeDetail) detail;
                ISymbolicLink latestLink = (ISymbolicLink) latest;
                ISymbolicLink configurationState = (ISymbolicLink) versionablePortingData.getConfigurationState(versionable);
                // The latest link already equals the configuration state, so there is nothing to
                // write and the detail is only marked unresolved.
                if (statesMatch(latestLink, configurationState)) {
                    ((ChangeDetail)detail).setResolved(false);
                    return true;
                }
                // Reverts only when the latest link still carries exactly the after values, or
                // when forced; then both the target and the directory flag are copied from the
                // configuration state.
                if (stateMatchesAfterValues(linkChangeDetail, latestLink) || force) {
                    ISymbolicLink workingCopy = (ISymbolicLink) versionablePortingData.getWorkingCopy(versionable);
                    workingCopy.setTarget(configurationState.getTarget());
                    workingCopy.setIsDirectoryLink(configurationState.isDirectoryLink());
    
                    ((ChangeDetail)detail).setResolved(false);
                    return true;
                } else {
                    // The link was changed by something other than this detail, so it is left
                    // alone and false is returned.
                    versionablePortingData.reportError(NLS.bind(Messages.getString("FilesystemPortingParticipantService.2"),  //$NON-NLS-1$
                            versionablePortingData.getLabelFor(versionable)));
                }
    
            } else if (detail instanceof IContentChangeDetail) {
                throw new UnsupportedOperationException();
    
            } else if (detail instanceof ExecutableBitChangeDetail) {
                ExecutableBitChangeDetail cd = (ExecutableBitChangeDetail) detail;
                IFileItem file = (IFileItem) latest;
                // For example, a detail with executable true and a latest file also true flips the
                // working copy to false. If the latest file is already false, nothing is written.
                // Either way the detail is unresolved and true is returned.
                if (file.isExecutable() == cd.isExecutable()) {
                    IFileItem workingCopy = (IFileItem) versionablePortingData.getWorkingCopy(versionable);
                    workingCopy.setExecutable(!cd.isExecutable());
                }
                cd.setResolved(false);
                return true;
            } else if (detail instanceof ContentTypeChangeDetail) {
                ContentTypeChangeDetail cd = (ContentTypeChangeDetail) detail;
                IFileItem file = (IFileItem) latest;
                IFileItem configurationState = (IFileItem) versionablePortingData.getConfigurationState(versionable);
                // The latest type already equals the configuration state, so no write is needed.
                if (file.getContentType().equals(configurationState.getContentType())) {
                    ((ChangeDetail)detail).setResolved(false);
                    return true;
                }
                // Reverts when the latest type is still the detail's after type, or when forced,
                // by copying the configuration state's type into the working copy.
                if (file.getContentType().equals(cd.getAfterContentType()) || force) {
                    IFileItem workingCopy = (IFileItem) versionablePortingData.getWorkingCopy(versionable);
                    workingCopy.setContentType(configurationState.getContentType());
                    ((ChangeDetail)detail).setResolved(false);
                    return true;
                } else {
                    versionablePortingData.reportError(NLS.bind(Messages.getString("FilesystemPortingParticipantService.2"),  //$NON-NLS-1$
                            versionablePortingData.getLabelFor(versionable)));
                }
    
            } else {
                // Detail types this class does not handle are undone by the superclass.
                return super.undoChangeDetail(versionable, detail, flags, versionablePortingData);
            }
        }
        // Reached after a reported error; false tells the caller the detail was not undone.
        return false;
    }

    /**
     * Applies one detail's after values to the working copy and marks it resolved, returning true
     * on success. Bit 1 of flags is force and bit 2 is best effort. resolveWithProposed also
     * accepts a latest state equal to the configuration state. With best effort and no proposed
     * resolution, a non-matching state returns false without an error. Encoding, delimiter and
     * content details throw here because applyContentRelatedOperations handles them.
     */
    @Override
    protected boolean resolveChangeDetail(IVersionableHandle versionable, IChangeDetail detail, boolean resolveWithProposed, int flags, ICurrentPatchContext versionablePortingData)
            throws TeamRepositoryException {
        boolean force = (flags & 1) != 0;
        boolean bestEffort = (flags & 2) != 0;       
        IVersionable latest = versionablePortingData.getLatestState(versionable);
        if (latest == null) {
            // A missing latest state is reported unless the call is a best-effort one without
            // proposed resolution, which fails quietly.
            if (resolveWithProposed || !bestEffort) {
                versionablePortingData.reportError(NLS.bind(Messages.getString("FilesystemPortingParticipantService.0"), //$NON-NLS-1$
                    versionablePortingData.getLabelFor(versionable)));
            }
        } else {
            if (detail instanceof IEncodingChangeDetail) {
                throw new UnsupportedOperationException();
                
            } else if (detail instanceof ILineDelimiterChangeDetail) {
                throw new UnsupportedOperationException();
            
            } else if (detail instanceof ISymbolicLinkChangeDetail) {
                ISymbolicLinkChangeDetail linkChangeDetail = (ISymbolicLinkChangeDetail) detail;
                ISymbolicLink latestLink = (ISymbolicLink) latest;
                // The latest link already has the after values, so it is only marked resolved.
                if (stateMatchesAfterValues(linkChangeDetail, latestLink)) {
                    ((ChangeDetail)detail).setResolved(true);
                    return true;
                }
                // The latest link still has the before values, or proposed resolution is forced;
                // either way the after target and directory flag are written.
                if (stateMatchesBeforeValues(linkChangeDetail, latestLink) || (resolveWithProposed && force) ) {
                    ISymbolicLink workingCopy = (ISymbolicLink) versionablePortingData.getWorkingCopy(versionable);
                    workingCopy.setTarget(linkChangeDetail.getAfterTarget());
                    workingCopy.setIsDirectoryLink(linkChangeDetail.isAfterDirectory());
    
                    ((ChangeDetail)detail).setResolved(true);
                    return true;
                }
                // Proposed resolution also accepts a latest link equal to the configuration state;
                // any other state is reported with the first message.
                if (resolveWithProposed) {
                    ISymbolicLink configurationState = (ISymbolicLink) versionablePortingData.getConfigurationState(versionable);
                    if (statesMatch(latestLink, configurationState)) {
                        ISymbolicLink workingCopy = (ISymbolicLink) versionablePortingData.getWorkingCopy(versionable);
                        workingCopy.setTarget(linkChangeDetail.getAfterTarget());
                        workingCopy.setIsDirectoryLink(linkChangeDetail.isAfterDirectory());
    
                        ((ChangeDetail)detail).setResolved(true);
                        return true;
                    }
                    versionablePortingData.reportError(NLS.bind(Messages.getString("FilesystemPortingParticipantService.1"),  //$NON-NLS-1$
                            versionablePortingData.getLabelFor(versionable)));
                } else if (bestEffort) {
                    return false;
                } else {
                    versionablePortingData.reportError(NLS.bind(Messages.getString("FilesystemPortingParticipantService.3"),  //$NON-NLS-1$
                            versionablePortingData.getLabelFor(versionable)));
                }
    
            } else if (detail instanceof IContentChangeDetail) {
                throw new UnsupportedOperationException();
    
            } else if (detail instanceof ExecutableBitChangeDetail) {
                ExecutableBitChangeDetail cd = (ExecutableBitChangeDetail) detail;
                IFileItem file = (IFileItem) latest;
                // Whatever the latest value, the file ends up with the detail's executable value,
                // so this branch always resolves and returns true.
                if (file.isExecutable() == cd.isExecutable()) {
                    cd.setResolved(true);
                    return true;
                }
                IFileItem workingCopy = (IFileItem) versionablePortingData.getWorkingCopy(versionable);
                workingCopy.setExecutable(cd.isExecutable());
                cd.setResolved(true);
                return true;
            } else if (detail instanceof ContentTypeChangeDetail) {
                ContentTypeChangeDetail cd = (ContentTypeChangeDetail) detail;
                IFileItem file = (IFileItem) latest;
                // Same order of checks as for links: already at the after type, then at the before
                // type or forced, then the proposed match against the configuration state.
                if (file.getContentType().equals(cd.getAfterContentType())) {
                    cd.setResolved(true);
                    return true;
                }
                if ((resolveWithProposed && force) || file.getContentType().equals(cd.getBeforeContentType())) {
                    IFileItem workingCopy = (IFileItem) versionablePortingData.getWorkingCopy(versionable);
                    workingCopy.setContentType(cd.getAfterContentType());
                    cd.setResolved(true);
                    return true;
                }
                // Unlike the link branch, a proposed resolve that finds no match continues below,
                // so without best effort it reports both this error and the one after it.
                if (resolveWithProposed) {
                    IFileItem configurationState = (IFileItem) versionablePortingData.getConfigurationState(versionable);
                    if (configurationState.getContentType().equals(file.getContentType())) {
                        IFileItem workingCopy = (IFileItem) versionablePortingData.getWorkingCopy(versionable);
                        workingCopy.setContentType(cd.getAfterContentType());
                        cd.setResolved(true);
                        return true;
                    } 
                    versionablePortingData.reportError(NLS.bind(Messages.getString("FilesystemPortingParticipantService.1"),  //$NON-NLS-1$
                            versionablePortingData.getLabelFor(versionable)));
                }
                if (bestEffort) {
                    return false;
                }
                versionablePortingData.reportError(NLS.bind(Messages.getString("FilesystemPortingParticipantService.4"),  //$NON-NLS-1$
                        versionablePortingData.getLabelFor(versionable)));
            } else {
                return super.resolveChangeDetail(versionable, detail, resolveWithProposed, flags, versionablePortingData);
            }
        }
        return false;
    }

    /**
     * Two links match when both the target and the directory flag are equal; link2's target must
     * be non-null.
     */
    private boolean statesMatch(ISymbolicLink link1, ISymbolicLink link2) {
        if (link2.getTarget().equals(link1.getTarget()) && link2.isDirectoryLink() == link1.isDirectoryLink())
            return true;

        return false;
    }

    /**
     * Splits operations into content, encoding and delimiter ones, which are grouped, and all
     * others, which go to the superclass first. The grouped operations must share one kind, or
     * UnsupportedOperationException is thrown; their flags are OR-ed together. If several grouped
     * operations name the same detail class, the last one read is used. For example, an encoding
     * operation of kind 1 with a content operation of kind 1 leads to a single pass with kind 1,
     * while kinds 1 and 2 throw.
     */
    @Override
    public void applyChangeDetailOperations(IVersionableChange versionableChange, Collection<ICurrentPatchOperationDescriptor> detailOps, ICurrentPatchContext versionablePortingData)
            throws TeamRepositoryException { 
        List<ICurrentPatchOperationDescriptor> filteredOps = new ArrayList<ICurrentPatchOperationDescriptor>();
        LineDelimiterChangeDetail lcd = null;
        EncodingChangeDetail ecd = null;
        ContentChangeDetail ccd = null;
        int opKind = 0;
        int opFlags = 0;
        for (ICurrentPatchOperationDescriptor desc : detailOps) {
            // The descriptor carries only an id; the detail itself comes from the versionable
            // change.
            IChangeDetail cd = versionableChange.getChangeDetail(desc.getChangeDetailId());
            if (cd instanceof LineDelimiterChangeDetail) {
                lcd = (LineDelimiterChangeDetail) cd;
                // A kind of 0 counts as not yet set, so if every grouped operation has kind 0 the
                // content pass below is skipped.
                if (opKind == 0)
                    opKind = desc.getKind();
                else if (opKind != desc.getKind()) {
                    throw new UnsupportedOperationException(NLS.bind("Invalid mixed request dealing with content and related properties of file",  //$NON-NLS-1$
                            versionablePortingData.getLabelFor(versionableChange.getVersionable()))); 
                }
                opFlags |= desc.getFlags();
            } else if (cd instanceof EncodingChangeDetail) {
                ecd = (EncodingChangeDetail) cd;
                if (opKind == 0)
                    opKind = desc.getKind();
                else if (opKind != desc.getKind()) {
                    throw new UnsupportedOperationException(NLS.bind("Invalid mixed request dealing with content and related properties of file",  //$NON-NLS-1$
                            versionablePortingData.getLabelFor(versionableChange.getVersionable()))); 
                }
                opFlags |= desc.getFlags();
            } else if (cd instanceof ContentChangeDetail) {
                ccd = (ContentChangeDetail) cd;
                if (opKind == 0)
                    opKind = desc.getKind();
                else if (opKind != desc.getKind()) {
                    throw new UnsupportedOperationException(NLS.bind("Invalid mixed request dealing with content and related properties of file",  //$NON-NLS-1$
                            versionablePortingData.getLabelFor(versionableChange.getVersionable()))); 
                }
                opFlags |= desc.getFlags();
            } else {
                filteredOps.add(desc);
            }
        }
        // Other details are handled before the content-related ones, using only the filtered list.
        super.applyChangeDetailOperations(versionableChange, filteredOps, versionablePortingData);
        if (opKind != 0) {
            // Only the grouped details of each class are passed, and any of them may be null.
            applyContentRelatedOperations(versionableChange, versionablePortingData, opKind, opFlags, ccd, lcd, ecd);
        }
    }

    /**
     * Applies one kind of operation to the content, delimiter and encoding details as a group.
     * Kinds 1 and 4 move the working copy toward the after values, and kind 5 moves it toward the
     * configuration state. Kind 2 marks details resolved and tags them with bit 0x400 in their
     * flags, and kind 3 unresolves only details with that bit. Kinds with no case are ignored.
     */
    @SuppressWarnings("deprecation")
    private void applyContentRelatedOperations(IVersionableChange versionableChange, ICurrentPatchContext versionablePortingData, int kind, int flags, ContentChangeDetail ccd,
            LineDelimiterChangeDetail lcd, EncodingChangeDetail ecd) throws TeamRepositoryException {
        IVersionableHandle versionable = versionableChange.getVersionable();
        IVersionable latestState = versionablePortingData.getLatestState(versionable);
        switch (kind) {
        // Kind 1 needs a latest state and reports an error and returns when there is none.
        case 1:
            if (latestState == null) {
                versionablePortingData.reportError(NLS.bind(Messages.getString("FilesystemPortingParticipantService.0"), //$NON-NLS-1$
                        versionablePortingData.getLabelFor(versionable)));
                return;
            }
            // Without a content detail only the encoding and delimiter are applied, by rewriting
            // the latest content instead of taking the after content.
            if (ccd == null) {
                IFileItem latestFile = (IFileItem) latestState;
                // For example, if the detail's after delimiter differs from the latest content's
                // delimiter while the encodings already agree, only the delimiter is updated and
                // the seed's encoding is kept.
                boolean updateLineDelimitier = lcd != null && !lcd.getAfterLineDelimiter().equals(latestFile.getContent().getLineDelimiter());
                boolean updatedEncoding = ecd != null && !sameEncoding(ecd.getAfterCharacterEncoding(), latestFile.getContent().getCharacterEncoding());
                if (updateLineDelimitier || updatedEncoding) {
                    FileContent seed = (FileContent)latestFile.getContent();
                    FileLineDelimiter delimiter;
                    if (updateLineDelimitier)
                        delimiter = lcd.getAfterLineDelimiter();
                    else
                        delimiter = seed.getLineDelimiter();
                    String encoding;
                    if (updatedEncoding)
                        encoding = ecd.getAfterCharacterEncoding();
                    else
                        encoding = seed.getCharacterEncoding();
                    // updateContent converts and stores the latest bytes with the chosen delimiter
                    // and encoding, and the result replaces the working copy's content.
                    FileContent newContent = updateContent(latestState, seed, delimiter, encoding);
                    IFileItem workingCopy = (IFileItem) versionablePortingData.getWorkingCopy(versionable);
                    workingCopy.setContent(newContent);
                }
                // The grouped details are resolved even when no rewrite was needed, since the
                // latest content already matched.
                if (lcd != null)
                    lcd.setResolved(true);
                if (ecd != null)
                    ecd.setResolved(true);
                break;
            }
            IFileItem latestFile = (IFileItem) latestState;
            IFileItem afterFile = (IFileItem) versionablePortingData.getAfterState(versionable);
            // New content is made only if the after content differs; it copies the after content's
            // metadata and hash, so no bytes are re-stored, and it points at the after state as
            // the original containing state.
            if (!afterFile.getContent().sameContent(latestFile.getContent())) {
                IFileItem workingCopy = (IFileItem) versionablePortingData.getWorkingCopy(versionable);
                FileContent content = FilesystemFactory.eINSTANCE.createFileContent();
                FileContent seed = (FileContent) afterFile.getContent();
                content.setPredecessorHint(seed.getPredecessorHint());
                content.setLineDelimiter(seed.getLineDelimiter());
                content.setSize(seed.getSize());
                content.setCharacterEncoding(seed.getCharacterEncoding());
                content.setHash(seed.getHash());
                content.setLineDelimiterCount(seed.getLineDelimiterCount());
                IVersionableHandle afterState = (IVersionableHandle) afterFile.getStateHandle();
                content.setOriginalContainingState(afterState);
                workingCopy.setContent(content);
            }
            ccd.setResolved(true);
            // Here the content detail is always non-null, so the loop runs when the encoding or
            // delimiter operation is absent. It then resolves every content, encoding and
            // delimiter detail of the change, because the after content brings all three values
            // along.
            if (ecd == null || ccd == null || lcd == null) {
                for (IChangeDetail cd : versionableChange.getChanges()) {
                    if (cd instanceof ContentChangeDetail) {
                        ((ContentChangeDetail)cd).setResolved(true);
                    }
                    if (cd instanceof EncodingChangeDetail) {
                        ((EncodingChangeDetail)cd).setResolved(true);
                    }
                    if (cd instanceof LineDelimiterChangeDetail) {
                        ((LineDelimiterChangeDetail)cd).setResolved(true);
                    }
                    
                }
            } else {
                ecd.setResolved(true);
                lcd.setResolved(true);
            }
            break;
        // Kind 2 changes no content; it only resolves details not yet resolved and adds the 0x400
        // bit, which kind 3 later looks for.
        case 2:
            if (ccd != null && !ccd.isResolved()) {
                ccd.setResolved(true);
                ((ChangeDetail)ccd).setFlags(ccd.getFlags() | 0x400);
            }
            if (lcd != null && !lcd.isResolved()) {
                lcd.setResolved(true);
                ((ChangeDetail)lcd).setFlags(lcd.getFlags() | 0x400);
            }
            if (ecd != null && !ecd.isResolved()) {
                ecd.setResolved(true);
                ((ChangeDetail)ecd).setFlags(ecd.getFlags() | 0x400);
            }
            break;
        // Kind 3 unresolves only details with the 0x400 bit, leaving details resolved in other
        // ways alone; the bit itself is not cleared here.
        case 3:
            if (ccd != null && (ccd.getFlags() & 0x400) != 0) {
               ccd.setResolved(false);
            }
            if (lcd != null && (lcd.getFlags() & 0x400) != 0) {
               lcd.setResolved(false);
            }
            if (ecd != null && (ecd.getFlags() & 0x400) != 0) {
               ecd.setResolved(false);
            }
            break;
        case 4: {
            if (latestState == null) {
                // Bit 2 of flags, the same bit resolveChangeDetail treats as best effort,
                // suppresses the missing-state error.
                if ((flags & 2) == 0) {
                    versionablePortingData.reportError(NLS.bind(Messages.getString("FilesystemPortingParticipantService.0"), //$NON-NLS-1$
                        versionablePortingData.getLabelFor(versionable)));
                }
                break;
            }
            // Kind 4 acts only without a content detail and only on details whose kind() is 0;
            // with a content detail nothing is changed or resolved.
            if (ccd == null) {
                IFileItem latestFileItem = (IFileItem) latestState;
                boolean updateLineDelimitier = lcd != null && lcd.kind() == 0 && !lcd.getAfterLineDelimiter().equals(latestFileItem.getContent().getLineDelimiter());
                boolean updatedEncoding = ecd != null && ecd.kind() == 0  && !sameEncoding(ecd.getAfterCharacterEncoding(), latestFileItem.getContent().getCharacterEncoding());
                if (updateLineDelimitier || updatedEncoding) {
                    FileContent seed = (FileContent)latestFileItem.getContent();
                    FileLineDelimiter delimiter;
                    if (updateLineDelimitier)
                        delimiter = lcd.getAfterLineDelimiter();
                    else
                        delimiter = seed.getLineDelimiter();
                    String encoding;
                    if (updatedEncoding)
                        encoding = ecd.getAfterCharacterEncoding();
                    else
                        encoding = seed.getCharacterEncoding();
                    // Uses the same rewrite as kind 1, limited to details with kind() 0.
                    FileContent newContent = updateContent(latestState, seed, delimiter, encoding);
                    IFileItem workingCopy = (IFileItem) versionablePortingData.getWorkingCopy(versionable);
                    workingCopy.setContent(newContent);
                }
                if (lcd != null && lcd.kind() == 0)
                    lcd.setResolved(true);
                if (ecd != null && ecd.kind() == 0)
                    ecd.setResolved(true);
            }
            break;
        }
        // Kind 5 moves the file toward the configuration state, so it needs both a latest state
        // and a configuration state; each missing one gets its own error.
        case 5: {
            if (latestState == null) {
                versionablePortingData.reportError(NLS.bind(Messages.getString("FilesystemPortingParticipantService.0"), //$NON-NLS-1$
                        versionablePortingData.getLabelFor(versionable)));
                break;
            }
            if (ccd == null) {
                IFileItem latestFileItem = (IFileItem) latestState;
                IFileItem configFileItm = (IFileItem) versionablePortingData.getConfigurationState(versionable);
                if (configFileItm == null) {
                    versionablePortingData.reportError(NLS.bind(Messages.getString("FilesystemPatchParticipantService.0"), //$NON-NLS-1$
                            versionablePortingData.getLabelFor(versionable)));
                    break;
                }
                // Only properties the configuration state differs on are changed; for example, a
                // matching delimiter and a different encoding leads to a rewrite with the
                // configuration encoding and the seed's delimiter.
                boolean updateLineDelimitier = lcd != null && !configFileItm.getContent().getLineDelimiter().equals(latestFileItem.getContent().getLineDelimiter());
                boolean updatedEncoding = ecd != null && !sameEncoding(configFileItm.getContent().getCharacterEncoding(), latestFileItem.getContent().getCharacterEncoding());
                if (updateLineDelimitier || updatedEncoding) {
                    FileContent seed = (FileContent)latestFileItem.getContent();
                    FileLineDelimiter delimiter;
                    if (updateLineDelimitier)
                        delimiter = configFileItm.getContent().getLineDelimiter();
                    else
                        delimiter = seed.getLineDelimiter();
                    String encoding;
                    if (updatedEncoding)
                        encoding = configFileItm.getContent().getCharacterEncoding();
                    else
                        encoding = seed.getCharacterEncoding();
                    FileContent newContent = updateContent(latestState, seed, delimiter, encoding);
                    IFileItem workingCopy = (IFileItem) versionablePortingData.getWorkingCopy(versionable);
                    workingCopy.setContent(newContent);
                }
                // The grouped details are unresolved whether or not a rewrite was needed.
                if (lcd != null)
                    lcd.setResolved(false);
                if (ecd != null)
                    ecd.setResolved(false);
                break;
            }
            IFileItem latestFileItem = (IFileItem) latestState;
            IFileItem configFileItm = (IFileItem) versionablePortingData.getConfigurationState(versionable);
            if (configFileItm == null) {
                versionablePortingData.reportError(NLS.bind(Messages.getString("FilesystemPatchParticipantService.0"), //$NON-NLS-1$
                        versionablePortingData.getLabelFor(versionable)));
                break;
            }
            // Replaces the working copy's content with the configuration content's metadata and
            // hash only when the two differ, so no bytes are stored again.
            if (!configFileItm.getContent().sameContent(latestFileItem.getContent())) {
                IFileItem workingCopy = (IFileItem) versionablePortingData.getWorkingCopy(versionable);
                FileContent content = FilesystemFactory.eINSTANCE.createFileContent();
                FileContent seed = (FileContent) configFileItm.getContent();
                content.setPredecessorHint(seed.getPredecessorHint());
                content.setLineDelimiter(seed.getLineDelimiter());
                content.setSize(seed.getSize());
                content.setCharacterEncoding(seed.getCharacterEncoding());
                content.setHash(seed.getHash());
                content.setLineDelimiterCount(seed.getLineDelimiterCount());
                IVersionableHandle originalState = (IVersionableHandle) configFileItm.getStateHandle();
                content.setOriginalContainingState(originalState);
                workingCopy.setContent(content);
            }
            ccd.setResolved(false);
            // The loop runs when the encoding or delimiter operation is absent and unresolves
            // every content, encoding and delimiter detail of the change together.
            if (ecd == null || lcd == null) {
                for (IChangeDetail cd : versionableChange.getChanges()) {
                    if (cd instanceof ContentChangeDetail) {
                        ((ContentChangeDetail)cd).setResolved(false);
                    }
                    if (cd instanceof EncodingChangeDetail) {
                        ((EncodingChangeDetail)cd).setResolved(false);
                    }
                    if (cd instanceof LineDelimiterChangeDetail) {
                        ((LineDelimiterChangeDetail)cd).setResolved(false);
                    }
                    
                }
            } else {
                ecd.setResolved(false);
                lcd.setResolved(false);
            }
            break;
        }
        // Any other kind leaves the content details untouched.
        default:
        }
    }

    
    /**
     * Builds and stores content with a new delimiter and encoding, taking the latest state's bytes
     * as the source. Any delimiter other than LINE_DELIMITER_NONE goes through
     * storeAdjustedContent, which may convert the bytes. For NONE the bytes are stored as they
     * are, so the hash and size are the seed's and only the encoding and delimiter fields change,
     * with a delimiter count of 0.
     */
    private FileContent updateContent(IVersionable latestState, FileContent seed, FileLineDelimiter delimiter, String encoding) throws TeamRepositoryException {
        FileContent newContent;
        if (delimiter != FileLineDelimiter.LINE_DELIMITER_NONE) {
            newContent = storeAdjustedContent((IFileItemHandle) latestState.getStateHandle(), seed, encoding, delimiter);
        } else {
            newContent = FilesystemFactory.eINSTANCE.createFileContent();
            newContent.setPredecessorHint(seed.getPredecessorHint());
            newContent.setLineDelimiter(delimiter);
            newContent.setCharacterEncoding(encoding);
            newContent.setSize(seed.getSize());
            newContent.setHash(seed.getHash());
            newContent.setLineDelimiterCount(0L);
            ServerFileContentInputStreamProvider provider = new ServerFileContentInputStreamProvider((IServerSideVersionedContentService)getService(IServerSideVersionedContentService.class), (IFileItemHandle) latestState.getStateHandle(), seed);
            try {
                // needsConversion is false, so storeContent passes the unchanged stream through
                // and closes it.
                storeContent(newContent, false, provider.getInputStream(null));
            } catch (IOException e) {
                // Stream errors are wrapped so callers deal with a single repository exception
                // type.
                throw new TeamRepositoryException(e);
            }
        }
        return newContent;
    }
    
    /**
     * Server side implementation to create an adjusted FileContent and store it.
     */
    private FileContent storeAdjustedContent(
            IFileItemHandle fileItemHandle,
            IFileContent originalContent, 
            String encoding,
            FileLineDelimiter lineDelimiter) throws TeamRepositoryException {
        // The provider is created once and asked for a stream twice: once to compute the converted
        // metadata and once to store the bytes.
        try {
            ServerFileContentInputStreamProvider provider = new ServerFileContentInputStreamProvider((IServerSideVersionedContentService)getService(IServerSideVersionedContentService.class), fileItemHandle, originalContent);  
            
            // The stored bytes may use a different delimiter than the one requested;
            // FileContentService decides which, and the same mapping is applied again in
            // storeContent.
            FileLineDelimiter lineDelimiterForStore = FileContentService.getLineDelimiterForStore(lineDelimiter);
            
            FileContent content = null;
            // Conversion is needed when either the stored delimiter or the encoding differs from
            // the original. For example, if both already match, the hash, size and delimiter count
            // are reused as they are and no pass over the bytes is made.
            boolean needsConversion = lineDelimiterForStore != originalContent.getLineDelimiter() || !sameEncoding(originalContent.getCharacterEncoding(), encoding);
            if (!needsConversion) {
                content = FilesystemFactory.eINSTANCE.createFileContent();
                // The predecessor hint is carried over from the original content's own hint hash.
                content.setPredecessorHint(((FileContent)originalContent).getPredecessorHintHash());
                content.setLineDelimiter(lineDelimiter);
                content.setCharacterEncoding(encoding);
                content.setSize(originalContent.getSize());
                content.setHash(originalContent.getHash());
                content.setLineDelimiterCount(((FileContent)originalContent).getLineDelimiterCount());
            } else {
                // This first stream is read fully by createFileContent to compute the hash, size
                // and delimiter count of the converted bytes; it is closed there and again here,
                // and close errors are ignored.
                InputStream inputStream = provider.getInputStream(null);
                try {
                    // The original content's hash is passed as the predecessor hint of the
                    // converted content.
                    content = createFileContent(inputStream, originalContent.getHash(), encoding, lineDelimiter);
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }                
            }

            // A fresh stream is needed because the first one was used up; storeContent converts it
            // with the same encoding and delimiter, so the stored bytes match the hash computed
            // above.
            InputStream inputStream = provider.getInputStream(null);
            storeContent(content, needsConversion, inputStream);
            
            return content;
        } catch (IOException e) {
            // Provider and stream errors are wrapped as a repository exception.
            throw new TeamRepositoryException(e);
        }
    }


    /**
     * Stores the bytes under the metadata in content through the file content service. When
     * needsConversion is set, the stream is first re-encoded with the content's encoding and
     * stored delimiter, so content's hash and size must describe the converted bytes, as
     * createFileContent computes them. The stream is closed in every case, including when the
     * store throws.
     */
    private void storeContent(FileContent content, boolean needsConversion, InputStream inputStream) throws IOException, TeamRepositoryException {
        try {
            FileLineDelimiter lineDelimiterForStore = FileContentService.getLineDelimiterForStore(content.getLineDelimiter());

            if (needsConversion) {                
                // The non-verifying converter rewrites delimiters and counts them without checking
                // the input, and ReaderToInputStream turns its characters back into bytes.
                LineDelimiterVerifier converter = LineDelimiterUtil.getNonVerifyingLineDelimiterConverter(inputStream, content.getCharacterEncoding(), lineDelimiterForStore);
                inputStream = new ReaderToInputStream(converter);
            }

            ((IServerSideFileContentService)getService(IServerSideFileContentService.class)).storeContent(content.getHash(), 
                    content.getSize(), 
                    content.getPredecessorHintHash(), 
                    content.getCharacterEncoding(), 
                    lineDelimiterForStore, 
                    content.getLineDelimiterCount(), 
                    inputStream);

        } finally {
            try {
                // Closes whichever stream is current, the converting wrapper when conversion was
                // set up; close errors are ignored so they cannot hide the store's result.
                inputStream.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
    
    /**
     * Computes the metadata of the converted bytes without storing them. The input is run through
     * the delimiter converter and a length counter, and the hash is taken over the result, so the
     * size and delimiter count describe the converted form. The requested delimiter, not the store
     * mapping, is recorded on the content, and storeContent maps it again. The caller passes the
     * original hash as predecessorHint.
     */
    private FileContent createFileContent(InputStream in, ContentHash predecessorHint, String encoding, FileLineDelimiter delimiter) throws IOException, ContentHashAlgorithmException {
        FileLineDelimiter lineDelimiterForStore = FileContentService.getLineDelimiterForStore(delimiter);
        
        LineDelimiterVerifier converter = LineDelimiterUtil.getNonVerifyingLineDelimiterConverter(in, encoding, lineDelimiterForStore);
        LengthCountingInputStream wrapper = new LengthCountingInputStream(new ReaderToInputStream(converter));
        ContentHash hash;
        try {
            // ContentHash.valueOf reads the wrapper, and the byte count and delimiter count are
            // taken afterwards, so they cover exactly what was hashed.
            hash = ContentHash.valueOf(wrapper);
        } finally {
            try {
                // Only the underlying input is closed; it is closed even when hashing fails, and
                // the exception from hashing still propagates.
                in.close();
            } catch (IOException e) {
                // ignore
            }
        } 
        FileContent content;
        content = FilesystemFactory.eINSTANCE.createFileContent();
        content.setPredecessorHint(predecessorHint);
        content.setLineDelimiter(delimiter);
        content.setSize(wrapper.bytesRead());
        content.setCharacterEncoding(encoding);
        content.setHash(hash);
        // The delimiter count comes from the converter, which counted delimiters while the hash
        // was computed.
        content.setLineDelimiterCount(converter.getLineDelimiterCount());
        return content;
    }

}
