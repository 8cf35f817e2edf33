/*
 * Stand-in for the repository server's map of permanent ("jpi:") references to URLs (host code
 * that can't be had).
 */
package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IJPIMappingService {

    boolean hasMappings() throws TeamRepositoryException;

    /** The URL for the reference, or null when none is known. */
    String jpiToUrl(String jpi) throws TeamRepositoryException;

    /** The reference for the URL, or null when none is known. */
    String urlToJpi(String url) throws TeamRepositoryException;
}
