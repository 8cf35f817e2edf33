/*
 * Checks DiffUtil.compare, which returns a bit mask: SAME when name, parent and content hash all
 * match, MOVE when the name or parent differs, CONTENT when the hash differs, and both bits
 * together when both differ. It also checks that a difference in the executable flag alone yields
 * one change detail. The file helper, shared with ChangeUtilsTest, builds an unsaved file item
 * whose hash is computed from the UTF-8 bytes of the given text.
 */
package com.ibm.team.filesystem.service.internal.changes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;

class DiffUtilTest {

    static IFileItem file(String name, IFolderHandle parent, String content) throws Exception {
        IFileItem f = (IFileItem) IFileItem.ITEM_TYPE.createItem();
        f.setName(name);
        f.setParent(parent);
        f.setContentType("text/plain");
        FileContent c = new FileContent();
        c.setHash(ContentHash.valueOf(new java.io.ByteArrayInputStream(content.getBytes("UTF-8"))));
        c.setCharacterEncoding("UTF-8");
        f.setContent(c);
        return f;
    }

    @Test
    void comparesLocationAndContentSeparately() throws Exception {
        // Parent handles need only distinct item ids; no folder item is created for them.
        IFolderHandle p1 = (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        IFolderHandle p2 = (IFolderHandle) IFolder.ITEM_TYPE.createItemHandle(UUID.generate(), null);
        IFileItem a = file("a.txt", p1, "one");
        assertEquals(DiffUtil.SAME, DiffUtil.compare(a, file("a.txt", p1, "one")));
        assertEquals(DiffUtil.MOVE, DiffUtil.compare(a, file("b.txt", p1, "one")));
        assertEquals(DiffUtil.MOVE, DiffUtil.compare(a, file("a.txt", p2, "one")));
        assertEquals(DiffUtil.CONTENT, DiffUtil.compare(a, file("a.txt", p1, "two")));
        assertEquals(DiffUtil.CONTENT | DiffUtil.MOVE, DiffUtil.compare(a, file("c.txt", p2, "two")));
        // Only the executable flag differs from a, so getChangeDetails reports exactly one detail.
        IFileItem exec = file("a.txt", p1, "one");
        exec.setExecutable(true);
        assertEquals(1, DiffUtil.getChangeDetails(a, exec).size());
    }
}
