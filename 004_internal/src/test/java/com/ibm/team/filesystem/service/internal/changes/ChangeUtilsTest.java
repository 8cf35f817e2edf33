/*
 * Checks that ChangeUtils sorts raw Change records into adds, deletes, moves, modifies and no-ops.
 * It does this by comparing each record's before and after states, which it resolves through the
 * known map. The state helper saves a copy of an item under a fresh state id and registers it in
 * that map, so every handle a Change refers to resolves to a concrete item.
 */
package com.ibm.team.filesystem.service.internal.changes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.internal.dto.BasicChange;
import com.ibm.team.filesystem.common.internal.dto.LogicalChange;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.Change;

class ChangeUtilsTest {

    /**
     * Cache passed to ChangeUtils, keyed by state id, through which the before and after handles
     * of each Change are resolved.
     */
    private final Map<UUID, IVersionable> known = new HashMap<>();

    /** A saved state of the same item as the given one (a copy with a new state id), known to the cache. */
    private IVersionableHandle state(IVersionable v) {
        // The working copy keeps the item id, so the saved state belongs to the same item;
        // setSavedState gives it a state id distinct from every other state.
        Item s = (Item) v.getWorkingCopy();
        s.setSavedState(UUID.generate(), new java.util.Date());
        known.put(s.getStateId(), (IVersionable) s);
        return (IVersionableHandle) s.getItemType().createItemHandle(s.getItemId(), s.getStateId());
    }

    @Test
    void classifiesEachStateChange() throws Exception {
        IFolderHandle p = (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        IFileItem f = DiffUtilTest.file("a.txt", p, "one");
        IVersionableHandle before = state(f);
        IFileItem renamed = (IFileItem) f.getWorkingCopy();
        renamed.setName("b.txt");
        IFileItem edited = (IFileItem) DiffUtilTest.file("a.txt", p, "two");
        IFileItem sameItemEdited = (IFileItem) f.getWorkingCopy();
        sameItemEdited.setContent(edited.getContent());
        List<Object> updates = new ArrayList<>();
        // A Change with no before state is an add and one with no after state a delete; for the
        // rest, the classification asserted below comes from comparing states, e.g. the record
        // that only renames becomes a move of type 8.
        updates.add(new Change(f, null, before, 1));
        updates.add(new Change(f, before, null, 16));
        updates.add(new Change(f, before, state(renamed), 4));
        updates.add(new Change(f, before, state(sameItemEdited), 2));
        // A new state of f with nothing changed is expected to land among the no-ops with change
        // type 16.
        updates.add(new Change(f, before, state(f), 2));
        // LogicalChange.class sets the class of the change objects produced, which the last
        // assertion checks on an add.
        ChangeUtils utils = new ChangeUtils(updates, LogicalChange.class, false, false, false, known, null, null, null);
        utils.calcLogicalChanges();
        assertEquals(1, utils.getAdds().size());
        assertEquals(1, utils.getDeletes().size());
        BasicChange move = utils.getMoves().get(0);
        assertTrue(move.isChangeType(8));
        assertEquals("a.txt", move.getOldName());
        assertEquals("b.txt", move.getName());
        assertTrue(utils.getModifies().get(0).isChangeType(4));
        assertTrue(utils.getNoops().get(0).isChangeType(16));
        assertTrue(utils.getAdds().get(0) instanceof LogicalChange);
    }
}
