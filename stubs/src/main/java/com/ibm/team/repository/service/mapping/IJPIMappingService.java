/*
 * Stand-in for the repository server's map of permanent ("jpi:") references to URLs (host code
 * that can't be had).
 */
package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IJPIMappingService {

    boolean hasMappings() throws TeamRepositoryException;

    /** The URL the reference stands for; other text as it is. */
    String jpiToUrl(String jpi) throws TeamRepositoryException;

    /** The reference that stands for the URL; other text as it is. */
    String urlToJpi(String url) throws TeamRepositoryException;
}
