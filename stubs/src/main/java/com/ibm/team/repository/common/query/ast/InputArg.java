/*
 * Stand-in for the repository server's query input arguments (host code that can't be had): an
 * argument stands for the value at its position in the array handed to the query service.
 */
package com.ibm.team.repository.common.query.ast;

public class InputArg implements IStringInputArg, IItemHandleInputArg, IDateTimeInputArg, IUUID {

    private final int index;

    public InputArg(int index) {
        this.index = index;
    }

    public Object valueIn(Object[] args) {
        return args[index];
    }
}
