/*
 * Stand-in for the repository server's helper value (host code that can't be had): a structured
 * value held inside an item, copied with it; an EMF object like the items.
 */
package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.BasicEObjectImpl;

public abstract class Helper extends BasicEObjectImpl implements Cloneable {

    /** The stand-in describes no EMF model of its values: they are EMF objects only to be handed on. */
    @Override
    public EClass eClass() {
        throw new UnsupportedOperationException(getClass().getName() + " describes no EMF features");
    }

    public Helper copy() {
        try {
            return (Helper) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
