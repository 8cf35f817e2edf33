/*
 * Stand-in for the repository server's item type (host code that can't be had): names a type and
 * makes its items and handles through the factories the type's owner gives; registers itself.
 */
package com.ibm.team.repository.common.model;

import java.util.function.Supplier;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

public class ItemType implements IItemType {

    private final String name;
    private final String namespaceURI;
    private final Supplier<? extends Item> itemFactory;
    private final Supplier<? extends ItemHandle> handleFactory;

    public ItemType(String name, String namespaceURI, Supplier<? extends Item> itemFactory,
            Supplier<? extends ItemHandle> handleFactory) {
        this.name = name;
        this.namespaceURI = namespaceURI;
        this.itemFactory = itemFactory;
        this.handleFactory = handleFactory;
        IRegistry.INSTANCE.register(this);
    }

    public String getName() {
        return name;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    /** A new item, a working copy with a fresh item id. */
    public IItem createItem() {
        Item item = itemFactory.get();
        item.init(this, UUID.generate(), null);
        item.setWorkingCopy(true);
        item.setNewItem(true);
        return item;
    }

    public IItemHandle createItemHandle(UUID itemId, UUID stateId) {
        ItemHandle handle = handleFactory.get();
        handle.init(this, itemId, stateId);
        return handle;
    }

    public String toString() {
        return namespaceURI + "#" + name;
    }
}
