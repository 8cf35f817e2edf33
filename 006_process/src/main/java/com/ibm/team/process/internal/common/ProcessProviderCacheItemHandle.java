/*
 * Empty handle subclass that adds the provider cache item handle interface.
 */
package com.ibm.team.process.internal.common;

public class ProcessProviderCacheItemHandle extends ProcessItemHandle implements IProcessProviderCacheItemHandle {
}
