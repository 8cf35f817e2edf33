/*
 * Builds two saved states of one file that differ in content hash, encoding, line delimiter and
 * executable bit, and asks the patch participant for the details of the change between them. A
 * context object hands out those two states, whichever handle is asked about. Each detail is then
 * written with serializeChangeDetailFields and read back with deserializeChangeDetail, using the
 * type key from getChangeDetailType. The test checks the after value of each read-back detail and
 * the exact kinds and order of the list.
 */
package com.ibm.team.filesystem.service.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.dto.ContentChangeDetail;
import com.ibm.team.filesystem.common.internal.dto.EncodingChangeDetail;
import com.ibm.team.filesystem.common.internal.dto.ExecutableBitChangeDetail;
import com.ibm.team.filesystem.common.internal.dto.LineDelimiterChangeDetail;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IChangeDetail;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.service.internal.patch.ICurrentPatchContext;

/** The patch participant's details of a file change, as the patch machinery asks for them and stores them. */
class FilesystemPatchParticipantServiceTest {

    /**
     * Makes a saved state of the item from a working copy: the content hash is computed from the
     * text's UTF-8 bytes, which are never stored, and encoding, delimiter and executable flag are
     * set as given. setSavedState stamps the copy with a newly generated id and the current time,
     * so each call yields its own state of the same item.
     */
    private static IFileItem state(IFileItem item, String text, String encoding, FileLineDelimiter delimiter, boolean executable) throws Exception {
        IFileItem s = (IFileItem) item.getWorkingCopy();
        FileContent c = new FileContent();
        c.setHash(ContentHash.valueOf(new ByteArrayInputStream(text.getBytes("UTF-8"))));
        c.setCharacterEncoding(encoding);
        c.setLineDelimiter(delimiter);
        s.setContent(c);
        s.setContentType("text/plain");
        s.setExecutable(executable);
        ((Item) s).setSavedState(UUID.generate(), new java.util.Date());
        return s;
    }

    @Test
    void detailsOfAFileChangeAreMadeAndSurviveTheirWrittenForm() throws Exception {
        IFileItem file = (IFileItem) IFileItem.ITEM_TYPE.createItem();
        file.setName("a.txt");
        // Every tracked property differs between the two states: UTF-8 to ISO-8859-1, LF to CRLF,
        // text one to two, and the executable bit false to true.
        IFileItem before = state(file, "one", "UTF-8", FileLineDelimiter.LINE_DELIMITER_LF, false);
        IFileItem after = state(file, "two", "ISO-8859-1", FileLineDelimiter.LINE_DELIMITER_CRLF, true);
        Map<String, IVersionable> states = new HashMap<>();
        states.put("before", before);
        states.put("after", after);
        // Every lookup is answered from the map whatever handle is passed; the configuration and
        // latest states are the before state, and any reported error fails the test at once.
        ICurrentPatchContext context = new ICurrentPatchContext() {
            public IVersionable getBeforeState(IVersionableHandle item) {
                return states.get("before");
            }

            public IVersionable getAfterState(IVersionableHandle item) {
                return states.get("after");
            }

            public IVersionable getConfigurationState(IVersionableHandle item) {
                return states.get("before");
            }

            public IVersionable getLatestState(IVersionableHandle item) {
                return states.get("before");
            }

            public IVersionable getWorkingCopy(IVersionableHandle item) {
                return (IVersionable) states.get("before").getWorkingCopy();
            }

            public String getLabelFor(IVersionableHandle item) {
                return "a.txt";
            }

            public void reportError(String message) {
                throw new AssertionError(message);
            }
        };
        FilesystemPatchParticipantService participant = new FilesystemPatchParticipantService();

        // The change ties the file to its before and after state handles; the context above is the
        // only source of states the test provides.
        List<IChangeDetail> details = participant.createChangeDetails(new Change(file, before.getStateHandle(), after.getStateHandle(), 2), context);

        List<Class<?>> kinds = new ArrayList<>();
        for (IChangeDetail d : details) {
            kinds.add(d.getClass());
            // Each detail gets its own buffer, so one detail's bytes never run into the next.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            participant.serializeChangeDetailFields(d, out);
            // Only the detail's fields are written, so the type key from getChangeDetailType must
            // go with the bytes for deserializeChangeDetail to pick the class back.
            IChangeDetail back = participant.deserializeChangeDetail(new ByteArrayInputStream(out.toByteArray()), participant.getChangeDetailType(d));
            assertEquals(d.getClass(), back.getClass());
            // Only the after side of each property is checked once the detail has been read back.
            if (d instanceof LineDelimiterChangeDetail) {
                assertEquals(FileLineDelimiter.LINE_DELIMITER_CRLF, ((LineDelimiterChangeDetail) back).getAfterLineDelimiter());
            } else if (d instanceof EncodingChangeDetail) {
                assertEquals("ISO-8859-1", ((EncodingChangeDetail) back).getAfterCharacterEncoding());
            } else if (d instanceof ContentChangeDetail) {
                assertEquals(after.getContent().getHash(), ((ContentChangeDetail) back).getAfterContentHash());
            } else if (d instanceof ExecutableBitChangeDetail) {
                assertTrue(((ExecutableBitChangeDetail) back).isExecutable());
            }
        }
        // Exactly these four kinds, in this order: a missing, extra or reordered detail fails
        // here.
        assertEquals(List.of(EncodingChangeDetail.class, LineDelimiterChangeDetail.class, ContentChangeDetail.class, ExecutableBitChangeDetail.class),
                kinds);
    }
}
