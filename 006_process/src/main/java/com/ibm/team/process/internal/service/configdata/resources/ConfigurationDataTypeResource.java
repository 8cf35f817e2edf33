/*
 * Answers a GET for one configuration data type by id. The last path segment of the relative URI
 * is the id, and the merged type list is fetched from all fronting servers through
 * ConfigurationDataTypesResource. The first type whose id matches is written as XML with 200. With
 * no match a localized plain-text message goes out with 404, and any exception gives 500 and a
 * TeamRepositoryException.
 */
package com.ibm.team.process.internal.service.configdata.resources;

import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.rest.representations.configdata.ConfigurationDataTypeRepresentation;
import com.ibm.team.process.internal.service.jfs.BaseJfsResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigurationDataTypeResource extends BaseJfsResource {
    private static final int   EXPECTED_SEGMENTS = 1;

    public ConfigurationDataTypeResource() {
        super();
    }

    @Override
    public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response, IRestServiceContext context) throws TeamRepositoryException {
        // String.split drops trailing empty strings. For example, "abc" and "abc/" both give the
        // id "abc", and "x/abc" also gives "abc".
        String[] segments = relativeUri.split( "/" ); //$NON-NLS-1$
        try {
            String configurationDataTypeId = segments[segments.length - 1];

            /*
             * get configuration data types from all JFS servers
             */
            ConfigurationDataTypesResource resource = new ConfigurationDataTypesResource();
            // A fresh ConfigurationDataTypesResource is created only for its fetch method. When
            // the context is not null, the returned types already carry their url and
            // instancesUrl.
            List<ConfigurationDataTypeRepresentation> configurationDataTypeRepresentationList = resource.getConfigurationDataTypesFromAllFrontingServers( request,
                                                                                                                                                            response,
                                                                                                                                                            context );

            for (ConfigurationDataTypeRepresentation configurationDataTypeRepresentation : configurationDataTypeRepresentationList) {
                // If several friends return the same id, the first one in friend order is the one
                // written.
                if (configurationDataTypeRepresentation.id.equals( configurationDataTypeId )) {
                    response.setStatus( HttpServletResponse.SC_OK );
                    writeXmlResponse( response, configurationDataTypeRepresentation.toXmlString() );
                    return;
                }
            }

            response.setStatus( HttpServletResponse.SC_NOT_FOUND );
            writePlainTextResponse( response, NLS.bind( Messages.getClientString( "ConfigurationDataTypeResource.0" ), configurationDataTypeId ) ); //$NON-NLS-1$ 

        } catch (Exception exception) {
            response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
            throw new TeamRepositoryException( exception );
        }
    }

    /**
     * Returns true only for a URI of exactly one segment, the type id alone.
     */
    public static boolean isResource(String[] uriSegments) {
        if (uriSegments.length == EXPECTED_SEGMENTS) {
            return true;
        }
        return false;
    }
}
