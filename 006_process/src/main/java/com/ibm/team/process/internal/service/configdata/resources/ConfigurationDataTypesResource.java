/*
 * Serves a GET that collects configuration data types from the internal applications in the
 * friends configuration and returns them as one XML document.
 * getConfigurationDataTypesFromAllFrontingServers builds one OAuth-enabled HTTP client, looks up
 * each eligible friend's types service in its root services, and fetches it through
 * getConfigurationDataTypesFromFrontingServer. Before each friend's types are appended,
 * populateconfigurationDataTypeRepresentation replaces their url and instancesUrl with addresses
 * under this repository's URL. A friend whose fetch fails is logged and skipped. The fetch method
 * is protected and is reused by ConfigurationDataTypeResource to look up a single type.
 */
package com.ibm.team.process.internal.service.configdata.resources;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.rest.representations.configdata.ConfigurationDataTypeRepresentation;
import com.ibm.team.process.internal.common.rest.representations.configdata.ConfigurationDataTypesRepresentation;
import com.ibm.team.process.internal.service.jfs.BaseJfsResource;
import com.ibm.team.process.internal.service.jfs.utils.OAuthEnabledHttpClient;
import com.ibm.team.process.internal.service.jfs.utils.ServiceLogger;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class ConfigurationDataTypesResource extends BaseJfsResource {
    /**
     * populateconfigurationDataTypeRepresentation also uses this segment to build each type's URL
     * under the repository URL.
     */
    public static final String  PROCESS_CONFIGURATION_DATA_TYPES_SEGMENT = "/process-configuration-data/";

    /**
     * Shared by all instances; it is used only to warn when one friend's fetch fails.
     */
    private static final ServiceLogger logger                               = new ServiceLogger(
                                                                                                LogFactory
                                                                                                          .getLog( ConfigurationDataTypesResource.class ) );

    public ConfigurationDataTypesResource() {
        super();
    }

    /**
     * relativeUri is not read; every request gets the full merged list, and an empty list still
     * yields 200 with an XML document holding no types.
     */
    @Override
    public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response, IRestServiceContext context) throws TeamRepositoryException {
        try {
            /*
             * get configuration data types from all JFS servers
             */
            List<ConfigurationDataTypeRepresentation> configurationDataTypeRepresentationList = getConfigurationDataTypesFromAllFrontingServers( request,
                                                                                                                                                   response,
                                                                                                                                                   context );

            /*
             * write response to output stream
             */
            ConfigurationDataTypesRepresentation representation = new ConfigurationDataTypesRepresentation();
            // toArray with a zero-length typed array yields a
            // ConfigurationDataTypeRepresentation[] of the list's size, not Object[].
            representation.configurationDataTypes = configurationDataTypeRepresentationList.toArray( new ConfigurationDataTypeRepresentation[0] );
            response.setStatus( HttpServletResponse.SC_OK );
            writeXmlResponse( response, representation.toXmlString() );
        } catch (Exception exception) {
            // A TeamRepositoryException from the collecting method is also caught here, so every
            // failure reaches the caller as 500 plus a rethrow.
            response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
            throw new TeamRepositoryException( exception );
        }
    }

    /**
     * Get configuration data types from all fronting servers.
     * 
     * @param request
     * @param context
     * @return
     * @throws TeamRepositoryException
     */
    protected List<ConfigurationDataTypeRepresentation> getConfigurationDataTypesFromAllFrontingServers(HttpServletRequest request,
                                                                                                        HttpServletResponse response,
                                                                                                        IServiceContext context) throws TeamRepositoryException {

        // Failures to read the friends or to acquire the token or consumer are wrapped in
        // TeamRepositoryException. Per-friend fetch failures are caught inside the loop instead.
        try {
            /*
             * get friends
             */
            List<IFriend> friends = null;
            FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
            // FriendsConfig may be null; friends then stays null and an empty list is returned
            // without any OAuth calls.
            if (friendsConfig != null) {
                friends = friendsConfig.getFriends( true );
            }

            if ((friends != null) && (friends.size() > 0)) {
                /*
                 * create HTTP client
                 */
                OAuthAccessToken accessToken = acquireAccessToken( request, context );
                // The token and consumer come from the incoming request, and the single client
                // built from them is shared by every friend request in this call.
                OAuthConsumerProperties consumer = getConsumer( request, context );
                OAuthEnabledHttpClient httpClient = new OAuthEnabledHttpClient( consumer, accessToken );

                /*
                 * get configuration data types from fronting servers
                 */
                List<ConfigurationDataTypeRepresentation> configurationDataTypeRepresentationList = new ArrayList<ConfigurationDataTypeRepresentation>();
                // This array is reused across iterations, and each friend overwrites the previous
                // value.
                ConfigurationDataTypeRepresentation configurationDataTypeRepresentationArray[] = null;

                RootServicesUtil friendRootServicesUtil = null;
                String processConfigurationDataServiceUrl = null;
                IFriend friend = null;

                for (int i = 0; i < friends.size(); i++) {
                    friend = (IFriend) friends.get( i );

                    // check if friend is internal. If not continue to the next friend.
                    if (!friend.isInternal()) {
                        // Friends that are not internal are never queried.
                        continue;
                    }
                    String owningApplicationKey = getOwningApplicationKey( request, response, context );
                    boolean enabled = ApplicationVisibilityUtil.isJTSModeEnabled( context );
                    // In JTS mode only the friend whose id equals the owning application key is
                    // queried; otherwise every internal friend is. The key and the mode flag are
                    // looked up again on each iteration.
                    if (enabled && !owningApplicationKey.equals( friend.getId() )) {
                        continue;
                    }

                    /*
                     * calculate friend's service root services
                     */
                    friendRootServicesUtil = RootServicesUtil.instance( friend.getRootServicesLocation().toString() );
                    // Looks up the types service URL in the friend's root services document by
                    // namespace and service name. A null or blank result means the friend is
                    // skipped.
                    processConfigurationDataServiceUrl = friendRootServicesUtil.getService( "http://galbenia.net/xmlns/prod/jazz/frontingapp/process/1.0/", //$NON-NLS-1$
                                                                                            "processConfigurationDataTypes" ); //$NON-NLS-1$

                    // The try block below is the single statement governed by this if, so the
                    // fetch, the URL rewriting and the error handling run only for a non-blank
                    // URL.
                    if (processConfigurationDataServiceUrl != null && processConfigurationDataServiceUrl.trim().length() > 0) // if the fronting
                        // application does not
                        // have this service,
                        // continue to the next
                        // one
                        try {
                            // The URLs are rewritten before the null check that follows, which is
                            // possible because the rewriting method returns early on a null or
                            // empty array.
                            configurationDataTypeRepresentationArray = getConfigurationDataTypesFromFrontingServer( processConfigurationDataServiceUrl,
                                                                                                                   httpClient,
                                                                                                                   request.getHeader( "Accept-Language" ) ); //$NON-NLS-1$
                            // populate the url to individual configuration attributes
                            populateconfigurationDataTypeRepresentation( configurationDataTypeRepresentationArray, context );

                            // A friend that returns null or an empty array adds nothing. Otherwise
                            // its types are appended without merging, so a duplicate id from two
                            // friends appears twice.
                            if (configurationDataTypeRepresentationArray != null && configurationDataTypeRepresentationArray.length > 0) {
                                configurationDataTypeRepresentationList.addAll( Arrays.asList( configurationDataTypeRepresentationArray ) );
                            }
                        } catch (Exception ex) {
                            /*
                             * just in case the fronting server is not running
                             */
                            logger.warn( NLS.bind( Messages.getServerString( "ConfigurationDataTypesResource.4" ), //$NON-NLS-1$
                                                   processConfigurationDataServiceUrl ),
                                         ex );
                        }
                }

                // This list is never null; it is empty when no friend qualified or every fetch
                // failed.
                return configurationDataTypeRepresentationList;
            }

            // Reached when there is no friends configuration or the friend list is empty.
            return new ArrayList<ConfigurationDataTypeRepresentation>();

        } catch (Exception e) {
            // A TeamRepositoryException thrown inside the try is wrapped again rather than passed
            // through.
            throw new TeamRepositoryException( e );
        }
    }

    /**
     * Get the configuration data types from the fronting server.
     * 
     * @param configurationDataServiceUrl
     * @param httpClient
     * @return Array of configuration data types
     * @throws TeamRepositoryException
     * @throws URISyntaxException
     * @throws JfsHttpException
     * @throws HttpException
     * @throws IOException
     */
    private ConfigurationDataTypeRepresentation[] getConfigurationDataTypesFromFrontingServer(String configurationDataServiceUrl, OAuthEnabledHttpClient httpClient, String language) throws TeamRepositoryException, URISyntaxException, JfsHttpException, HttpException, IOException {

        /*
         * send request
         */
        URI uri = new URI( configurationDataServiceUrl );
        HttpRequest getRequest = new HttpGet( uri );
        // The Accept header asks for RDF/XML, the body format that fromXml parses below. A null or
        // blank language sends no Accept-Language header.
        getRequest.addHeader( "Accept", "application/rdf+xml" ); //$NON-NLS-1$
        // add locale to the header
        if (language != null && language.trim().length() > 0) {

            getRequest.addHeader( "Accept-Language", language ); //$NON-NLS-1$
        }

        // The target host comes from the service URL itself. A missing port gives -1, which
        // HttpHost treats as the scheme's default port.
        HttpHost friendHost = new HttpHost( uri.getHost(), uri.getPort(), uri.getScheme() );
        HttpResponse response = httpClient.send( friendHost, getRequest, true );

        /*
         * get the response entity
         */
        ConfigurationDataTypesRepresentation representation = new ConfigurationDataTypesRepresentation();

        int status = response.getStatusLine().getStatusCode();
        // A status other than 200 is not an error here. The body is not read, and the untouched
        // representation's array is returned, which the caller treats as nothing when it is null
        // or empty.
        if (status == HttpServletResponse.SC_OK) {
            // The UTF-8 charset applies only when the response's content type names no charset of
            // its own. If fromXml throws, the caller logs the failure and skips this friend.
            String stringRep = EntityUtils.toString( response.getEntity(), "UTF-8" );//$NON-NLS-1$
            representation.fromXml( stringRep );
        }

        return representation.configurationDataTypes;
    }

    /**
     * Sets the type URL and the instances URL of each representation, relative to the repository URL.
     */
    private void populateconfigurationDataTypeRepresentation(ConfigurationDataTypeRepresentation[] configurationDataTypeRepresentationArray,
                                                             IServiceContext context) {
        // A null or empty array, or a null context, leaves the representations untouched, keeping
        // whatever URLs the friend sent.
        if ((configurationDataTypeRepresentationArray == null) || (configurationDataTypeRepresentationArray.length <= 0)) {
            return;
        }
        if (null == context) {
            return;
        }
        String tragetEntityUrl = context.getTeamRepositoryURL();
        // A trailing slash is dropped so the segment's leading slash does not double it.
        if (tragetEntityUrl.endsWith( "/" )) { //$NON-NLS-1$
            tragetEntityUrl = tragetEntityUrl.substring( 0, tragetEntityUrl.length() - 1 );
        }
        for (ConfigurationDataTypeRepresentation representation : configurationDataTypeRepresentationArray) {
            // For example, a repository URL "base/" becomes "base", and id "t1" gives typeUrl
            // "base/process-configuration-data/t1" and instancesUrl
            // "base/process-configuration-data/t1/instances".
            String typeUrl = tragetEntityUrl + ConfigurationDataTypesResource.PROCESS_CONFIGURATION_DATA_TYPES_SEGMENT + representation.id;
            String instancesUrl = typeUrl + "/instances"; //$NON-NLS-1$
            // The arrays passed in are changed in place, so the objects later added to the list
            // carry these addresses under this server rather than the friend's.
            representation.url = typeUrl;
            representation.instancesUrl = instancesUrl;
        }
    }

}
