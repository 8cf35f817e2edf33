/*
 * Stand-in for the SCM server's SCMLocationUtil (host code that can't be had).
 */
package com.ibm.team.scm.common.location;

import com.ibm.team.repository.common.IItemHandle;

/** The text forms of SCM item locations. */
public class SCMLocationUtil {

    private SCMLocationUtil() {
    }

    public static String getItemIdString(IItemHandle handle) {
        return handle.getItemId().getUuidValue();
    }

    public static String getStateIdString(IItemHandle handle) {
        return handle.getStateId() == null ? null : handle.getStateId().getUuidValue();
    }

    /** The item type as "namespace.name". */
    public static String getItemTypeString(IItemHandle handle) {
        return handle.getItemType().getNamespaceURI() + '.' + handle.getItemType().getName();
    }

    /** The parts joined by the separator. */
    public static String join(String separator, String[] parts) {
        return String.join(separator, parts);
    }
}
