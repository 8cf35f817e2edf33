/*
 * Stand-in for the SCM server's AncestorReport (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.List;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;

public class AncestorReport implements IAncestorReport {

    private List<INameItemPair> nameItemPairs = new ArrayList<>();

    public List<INameItemPair> getNameItemPairs() {
        return nameItemPairs;
    }
}
