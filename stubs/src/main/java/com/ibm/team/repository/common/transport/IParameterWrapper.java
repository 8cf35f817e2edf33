/*
 * Stand-in for the repository server's REST parameter holder (host code that can't be had): the
 * public fields of an implementing class are filled from the request's parameters of the same name.
 */
package com.ibm.team.repository.common.transport;

public interface IParameterWrapper {
}
