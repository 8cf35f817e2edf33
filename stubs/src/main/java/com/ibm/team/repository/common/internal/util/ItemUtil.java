/*
 * Stand-in for the repository server's ItemUtil (host code that can't be had).
 */
package com.ibm.team.repository.common.internal.util;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

/** Item helpers of the repository server. */
public class ItemUtil {

    /** The state id a configuration gives an item that it holds as deleted. */
    public static final UUID DELETED_UUID = UUID.valueOf("_DeletedStateDeletedSta"); //$NON-NLS-1$

    private ItemUtil() {
    }

    /** A feature is kept with its object unless it is transient or derived. */
    public static boolean isPersistent(EClass eClass, EStructuralFeature feature) {
        return !feature.isTransient() && !feature.isDerived();
    }

    /** The registered item type of that name and namespace, or null. */
    public static IItemType itemTypeFor(String name, String namespaceURI) {
        return IItemType.IRegistry.INSTANCE.getItemType(name, namespaceURI);
    }
}
