package com.ibm.team.process.internal.common.util;

/** The content of a configuration data instance to be made. */
public interface IInstanceContent {
}
