/*
 * Stand-in for the repository server's TemporaryOutputStream (host code that can't be had).
 */
package com.ibm.team.repository.common.utils;

public class TemporaryOutputStream {
}
