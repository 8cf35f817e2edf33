/*
 * Stand-in for the repository server's root item (host code that can't be had).
 */
package com.ibm.team.repository.common;

public interface IRepositoryRoot {

    UUID getItemId();
}
