/*
 * Stand-in for the repository server's query API (host code that can't be had).
 */
package com.ibm.team.repository.common.query;

public interface IDataQueryPage extends IQueryPage {

    IDataRow getRow(int index);
}
