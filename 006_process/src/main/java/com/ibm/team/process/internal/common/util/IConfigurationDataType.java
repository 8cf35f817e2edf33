package com.ibm.team.process.internal.common.util;

/** A type of configuration data a server can make instances of. */
public interface IConfigurationDataType {
}
