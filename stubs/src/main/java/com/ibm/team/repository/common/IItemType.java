/*
 * Stand-in for the repository server's item type registry (host code that can't be had).
 */
package com.ibm.team.repository.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface IItemType extends IType {

    String getName();

    String getNamespaceURI();

    IItem createItem();

    IItemHandle createItemHandle(UUID itemId, UUID stateId);

    interface IRegistry {

        IRegistry INSTANCE = new IRegistry() {
            private final Map<String, IItemType> types = new ConcurrentHashMap<>();

            public IItemType getItemType(String name, String namespaceURI) {
                return types.get(namespaceURI + "#" + name);
            }

            public void register(IItemType type) {
                types.put(type.getNamespaceURI() + "#" + type.getName(), type);
            }
        };

        IItemType getItemType(String name, String namespaceURI);

        void register(IItemType type);
    }
}
