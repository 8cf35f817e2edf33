/*
 * Serves a GET that collects configuration data categories from the internal applications in the
 * friends configuration and returns them as one XML document. get calls
 * getConfigurationDataCategoriesFromAllFrontingServers, which builds one OAuth-enabled HTTP client
 * from the caller's access token and consumer. For each eligible friend it looks up the categories
 * service in that friend's root services and fetches it through
 * getConfigurationDataCategoriesFromFrontingServer. Each friend's results are appended in friend
 * order, and a friend whose fetch fails is logged and skipped. Any other failure becomes a 500
 * status and a TeamRepositoryException.
 */
package com.ibm.team.process.internal.service.configdata.resources;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.rest.representations.configdata.ConfigurationDataTypeCategoriesRepresentation;
import com.ibm.team.process.internal.common.rest.representations.configdata.ConfigurationDataTypeCategoryRepresentation;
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

public class ConfigurationDataTypeCategoriesResource extends BaseJfsResource {
    public static final String PROCESS_CONFIGURATION_DATA_CATEGORIES_SEGMENT = "/process-configuration-data-categories/";

    /**
     * Shared by all instances; it is used only to warn when one friend's fetch fails.
     */
    private static final ServiceLogger logger = new ServiceLogger(LogFactory.getLog(ConfigurationDataTypeCategoriesResource.class));

    public ConfigurationDataTypeCategoriesResource() {
        super();
    }

    /**
     * relativeUri is not read, so every request gets the full merged list. With no friends or no
     * results the response is still 200, with an XML document holding no categories.
     */
    @Override
    public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response, IRestServiceContext context) throws TeamRepositoryException {
        try {
            /*
             * get configuration data categories from all JFS servers
             */
            List<ConfigurationDataTypeCategoryRepresentation> configurationDataCategoryRepresentationList = getConfigurationDataCategoriesFromAllFrontingServers( request,
                                                                                                                                                                response,
                                                                                                                                                                context );

            /*
             * write response to output stream
             */
            ConfigurationDataTypeCategoriesRepresentation representation = new ConfigurationDataTypeCategoriesRepresentation();
            // toArray with a zero-length typed array allocates an array of the list's size with
            // the right element type, rather than Object[].
            representation.configurationDataCategories = configurationDataCategoryRepresentationList.toArray( new ConfigurationDataTypeCategoryRepresentation[0] );
            // The status is set before the body is written, because once the servlet response is
            // committed a later status change has no effect.
            response.setStatus( HttpServletResponse.SC_OK );
            writeXmlResponse( response, representation.toXmlString() );
        } catch (Exception exception) {
            // A TeamRepositoryException thrown by the collecting method also lands here, so every
            // failure reaches the caller as 500 plus a rethrow.
            response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
            throw new TeamRepositoryException( exception );
        }
    }

    /**
     * Get configuration data categories from all fronting servers.
     * 
     * @param request
     * @param response
     * @param context
     * @return
     * @throws TeamRepositoryException
     */
    protected List<ConfigurationDataTypeCategoryRepresentation> getConfigurationDataCategoriesFromAllFrontingServers(HttpServletRequest request,
                                                                                                                     HttpServletResponse response,
                                                                                                                     IServiceContext context) throws TeamRepositoryException {

        // Failures to read the friends or to acquire the token or consumer are wrapped in
        // TeamRepositoryException. Failures while fetching from a single friend are caught inside
        // the loop and never reach this outer catch.
        try {
            /*
             * get friends
             */
            List<IFriend> friends = null;
            FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
            // FriendsConfig may be null; friends then stays null and the empty list at the end is
            // returned.
            if (friendsConfig != null) {
                friends = friendsConfig.getFriends( true );
            }

            // The token and consumer are fetched only when there is at least one friend, so a
            // server with no friends makes no OAuth calls.
            if ((friends != null) && (friends.size() > 0)) {
                /*
                 * create HTTP client
                 */
                OAuthAccessToken accessToken = acquireAccessToken( request, context );
                OAuthConsumerProperties consumer = getConsumer( request, context );
                OAuthEnabledHttpClient httpClient = new OAuthEnabledHttpClient( consumer, accessToken );

                /*
                 * get configuration data categories from fronting servers
                 */
                List<ConfigurationDataTypeCategoryRepresentation> configurationDataCategoryRepresentationList = new ArrayList<ConfigurationDataTypeCategoryRepresentation>();

                // These are reused across iterations, and each friend overwrites the previous
                // values.
                ConfigurationDataTypeCategoryRepresentation[] configurationDataCategoryRepresentationArray = null;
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

                    // The owning key and the JTS mode flag are looked up again on every iteration,
                    // before the id comparison.
                    String owningApplicationKey = getOwningApplicationKey( request, response, context );
                    boolean enabled = ApplicationVisibilityUtil.isJTSModeEnabled( context );
                    // In JTS mode only the friend whose id equals the owning application key is
                    // queried; otherwise every internal friend is. For example, with the mode on
                    // and key "A", friends "A" and "B" lead to a request to "A" only.
                    if (enabled && !owningApplicationKey.equals( friend.getId() )) {
                        continue;
                    }

                    /*
                     * calculate friend's service root services
                     */
                    friendRootServicesUtil = RootServicesUtil.instance( friend.getRootServicesLocation().toString() );
                    // Looks up the categories service URL in the friend's root services document
                    // by namespace and service name.
                    processConfigurationDataServiceUrl = friendRootServicesUtil.getService( "http://galbenia.net/xmlns/prod/jazz/frontingapp/process/1.0/", //$NON-NLS-1$
                                                                                            "processConfigurationDataCategories" ); //$NON-NLS-1$

                    // The try block below is the single statement governed by this if, so the
                    // fetch and its error handling run only for a non-blank URL.
                    if (processConfigurationDataServiceUrl != null && processConfigurationDataServiceUrl.trim().length() > 0) // if the fronting
                        // application does not
                        // have this service,
                        // continue to the next
                        // one
                        try {
                            if (processConfigurationDataServiceUrl != null && processConfigurationDataServiceUrl.trim().length() > 0) {

                                // Passes on the caller's Accept-Language header value, which is
                                // null when the request has none.
                                configurationDataCategoryRepresentationArray = getConfigurationDataCategoriesFromFrontingServer( processConfigurationDataServiceUrl,
                                                                                                                                httpClient,
                                                                                                                                request.getHeader( "Accept-Language" ) ); //$NON-NLS-1$
                                // A friend that returns null or an empty array adds nothing.
                                if (configurationDataCategoryRepresentationArray != null && configurationDataCategoryRepresentationArray.length > 0) {
                                    // Results are appended without merging, so the same category
                                    // returned by two friends appears twice.
                                    configurationDataCategoryRepresentationList.addAll( Arrays.asList( configurationDataCategoryRepresentationArray ) );
                                }
                            }
                        } catch (Exception ex) {

                            /*
                             * just in case the fronting server is not running
                             */
                            logger.warn( NLS.bind( Messages.getServerString( "ConfigurationDataTypesResource.0" ), //$NON-NLS-1$
                                                   processConfigurationDataServiceUrl ), ex );
                        }
                }

                // This list is never null; it is empty when no friend qualified or every fetch
                // failed.
                return configurationDataCategoryRepresentationList;
            }

            // Reached when there is no friends configuration or the friend list is empty.
            return new ArrayList<ConfigurationDataTypeCategoryRepresentation>();

        } catch (Exception e) {
            throw new TeamRepositoryException( e );
        }
    }

    /**
     * Get the configuration categories from the fronting server.
     * 
     * @param configurationDataServiceUrl
     * @param httpClient
     * @return Array of configuration categories
     * @throws TeamRepositoryException
     * @throws URISyntaxException
     * @throws JfsHttpException
     * @throws HttpException
     * @throws IOException
     */
    private ConfigurationDataTypeCategoryRepresentation[] getConfigurationDataCategoriesFromFrontingServer(String configurationDataServiceUrl, OAuthEnabledHttpClient httpClient, String language) throws TeamRepositoryException, URISyntaxException, JfsHttpException, HttpException, IOException {

        /*
         * send request
         */
        URI uri = new URI( configurationDataServiceUrl );
        // The Accept header asks for RDF/XML, the body format that fromXml parses below.
        HttpRequest getRequest = new HttpGet( uri );
        getRequest.addHeader( "Accept", "application/rdf+xml" ); //$NON-NLS-1$
        // add locale to the header
        if (language != null && language.trim().length() > 0) {
            // A null or blank language sends no Accept-Language header, leaving the choice to the
            // friend.
            getRequest.addHeader( "Accept-Language", language ); //$NON-NLS-1$
        }

        // The target host is taken from the service URL itself. A URL without an explicit port
        // gives -1, which HttpHost treats as the scheme's default port.
        HttpHost friendHost = new HttpHost( uri.getHost(), uri.getPort(), uri.getScheme() );
        HttpResponse response = httpClient.send( friendHost, getRequest, true );

        /*
         * get the response entity
         */
        ConfigurationDataTypeCategoriesRepresentation representation = new ConfigurationDataTypeCategoriesRepresentation();

        int status = response.getStatusLine().getStatusCode();
        // Any status other than 200 is not treated as an error here. The body is not read, and the
        // untouched representation's array is returned, which the caller checks for null or empty.
        if (status == HttpServletResponse.SC_OK) {
            // The UTF-8 charset applies only when the response's content type names no charset of
            // its own.
            String stringRep = EntityUtils.toString( response.getEntity(), "UTF-8" ); //$NON-NLS-1$
            representation.fromXml( stringRep );
        }

        // If fromXml throws, the exception propagates to the caller's per-friend catch, and that
        // friend is skipped.
        return representation.configurationDataCategories;
    }
}
