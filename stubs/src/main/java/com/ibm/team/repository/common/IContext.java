/*
 * Stand-in for the repository server's read-access context ids (host code that can't be had).
 */
package com.ibm.team.repository.common;

public interface IContext {

    /** The context every user may read in. */
    UUID PUBLIC = UUID.valueOf("_PUBLIC_CONTEXT_0000000");
}
