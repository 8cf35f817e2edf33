/*
 * Stand-in for the repository server's UnsynchronizedByteArrayInputStream (host code that can't be had).
 */
package com.ibm.team.repository.common.utils;

public class UnsynchronizedByteArrayInputStream {
}
