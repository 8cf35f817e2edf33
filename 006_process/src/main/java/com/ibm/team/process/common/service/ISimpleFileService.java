/*
 * Declares create, get, save and delete of repository files addressed by a path string; each call
 * may fail with a repository exception.
 */
package com.ibm.team.process.common.service;

import com.ibm.team.process.common.ISimpleFile;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

/** Keeps files by path in the repository. */
public interface ISimpleFileService {

	ISimpleFile create(String path, IContent content) throws TeamRepositoryException;

	void delete(ISimpleFile file) throws TeamRepositoryException;

	ISimpleFile get(String path) throws TeamRepositoryException;

	ISimpleFile save(ISimpleFile file) throws TeamRepositoryException;
}
