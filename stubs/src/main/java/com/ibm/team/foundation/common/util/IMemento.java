/*
 * Stand-in for the repository server's XML memento (host code that can't be had): an element
 * with string attributes and child elements.
 */
package com.ibm.team.foundation.common.util;

public interface IMemento {

    IMemento createChild(String type);

    /** The first child of the type, or null. */
    IMemento getChild(String type);

    IMemento[] getChildren(String type);

    IMemento[] getChildren();

    /** The attribute, or null when absent. */
    String getString(String key);

    void putString(String key, String value);

    /** The attribute read as a boolean, or null when absent. */
    Boolean getBoolean(String key);

    void putBoolean(String key, boolean value);

    /** Sets the text inside the element. */
    void putTextData(String text);
}
