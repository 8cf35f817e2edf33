/*
 * Stand-in for the repository server's model factory (host code that can't be had).
 */
package com.ibm.team.repository.common.model;

public class RepositoryFactory {

    public static final RepositoryFactory eINSTANCE = new RepositoryFactory();

    public ReconcileReport createReconcileReport() {
        return new ReconcileReport();
    }
}
