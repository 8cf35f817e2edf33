/*
 * Converts strings to and from an XML form; either direction can fail with a
 * TeamRepositoryException.
 */
package com.ibm.team.process.service;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IXMLConverter {
	public String convertFromXml(String xml) throws TeamRepositoryException;
	public String convertToXml(String str) throws TeamRepositoryException;
}
