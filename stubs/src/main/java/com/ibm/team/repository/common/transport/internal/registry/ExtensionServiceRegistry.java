/*
 * Stand-in for the repository server's ExtensionServiceRegistry (host code that can't be had).
 */
package com.ibm.team.repository.common.transport.internal.registry;

public class ExtensionServiceRegistry {
}
