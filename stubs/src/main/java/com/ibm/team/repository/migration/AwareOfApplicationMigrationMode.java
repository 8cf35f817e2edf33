/*
 * Stand-in for a type of the repository server that hosts the process component (host code
 * that can't be had).
 */
package com.ibm.team.repository.migration;

public @interface AwareOfApplicationMigrationMode {
}
