/*
 * Stand-in for the repository server's schema generator (host code that can't be had): an index
 * of a table as read from the database's catalog: its name, whether it is unique, its columns in
 * order.
 */
package com.ibm.team.repository.service.internal.schemagen;

import java.util.ArrayList;
import java.util.List;

public class IndexDescriptor {

    private String name;
    private boolean unique;
    private final List<String> columns = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public List<String> getColumns() {
        return columns;
    }
}
