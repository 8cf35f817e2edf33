/*
 * Stand-in for the SCM server's NameItemPair (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.INameItemPair;

public class NameItemPair implements INameItemPair {

    private String name;
    private IVersionableHandle item;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IVersionableHandle getItem() {
        return item;
    }

    public void setItem(IVersionableHandle item) {
        this.item = item;
    }
}
