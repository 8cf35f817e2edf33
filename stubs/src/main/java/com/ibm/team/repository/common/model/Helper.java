/*
 * Stand-in for the repository server's helper value (host code that can't be had): a structured
 * value held inside an item, copied with it.
 */
package com.ibm.team.repository.common.model;

public abstract class Helper implements Cloneable {

    public Helper copy() {
        try {
            return (Helper) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
