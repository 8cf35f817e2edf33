/*
 * Stand-in for the repository server's type of a stored object (host code that can't be had).
 */
package com.ibm.team.repository.common;

public interface IType {

    String getName();

    String getNamespaceURI();
}
