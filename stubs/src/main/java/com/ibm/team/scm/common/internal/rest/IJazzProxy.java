/*
 * Stand-in for the SCM server's IJazzProxy (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest;

import com.ibm.team.repository.common.TeamRepositoryException;

/** A resource the SCM REST services found for a URL path. */
public interface IJazzProxy {

    RequestType getRequestType();

    /** The path of the resource below the service's URL. */
    String getServiceRelativeUri(ScmRestService2PathHelper pathHelper) throws TeamRepositoryException;

    PropertyResult getProperties(PropertyRequest request, IScmRestService2.ProxyPropertyHelper helper) throws TeamRepositoryException;

    /** The properties a query string ("properties=a,b") asks for; the default ones without it. */
    PropertyResult getOslcScmProperties(String queryString, IScmRestService2.ProxyPropertyHelper helper) throws TeamRepositoryException;
}
