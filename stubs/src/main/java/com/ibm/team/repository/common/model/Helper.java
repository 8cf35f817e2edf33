/*
 * Stand-in for the repository server's helper value (host code that can't be had): a structured
 * value held inside an item, copied with it; an EMF object like the items.
 */
package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.impl.BasicEObjectImpl;

public abstract class Helper extends BasicEObjectImpl implements Cloneable {

    public Helper copy() {
        try {
            return (Helper) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
