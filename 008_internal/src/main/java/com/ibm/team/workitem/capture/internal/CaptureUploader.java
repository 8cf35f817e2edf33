/*
 * Uploads a screen capture image file to the repository's screen capture REST service in one HTTP
 * POST. doUpload reads the repository URL, project area, work item id and credentials from
 * jnlp.propN system properties through Base64.getDecodedSystemProperty. It builds the service URL
 * from either a given work item location or the project and item ids, then streams the file as the
 * request body. getContentType picks the Content-Type from the file extension, and
 * setupLazySSLSupport sets the default HTTPS socket factory and host name verifier before the
 * request is sent. After the body is written, a form-auth reply header or any status of 400 or
 * more becomes an IOException.
 */
package com.ibm.team.workitem.capture.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Client side upload of screen capture
 */
public class CaptureUploader {
    
    private static final String KEEP_ALIVE      = "keep-alive";                    //$NON-NLS-1$
    private static final String COOKIE          = "Cookie";                        //$NON-NLS-1$	
    private static final String CONTENT_LENGTH  = "Content-Length";                //$NON-NLS-1$
    private static final String CONTENT_TYPE    = "Content-Type";                  //$NON-NLS-1$
    private static final String CONNECTION      = "Connection";                    //$NON-NLS-1$
    private static final String AUTH_HEADER     = "Authorization";     //$NON-NLS-1$ 
    private static final String POST            = "POST";                          //$NON-NLS-1$
    private static final String IMAGE_BMP       = "image/bmp";                     //$NON-NLS-1$
    private static final String IMAGE_JPEG      = "image/jpeg";                    //$NON-NLS-1$
    private static final String IMAGE_PNG       = "image/png";                     //$NON-NLS-1$
    private static final String UTF_8           = "UTF-8";                         //$NON-NLS-1$
    
    /**
     * Response header checked after the upload; a single value of authfailed or authrequired is
     * treated as an authentication failure.
     */
    private static final String FORM_AUTH_HEADER = "X-com-ibm-team-repository-web-auth-msg";   //$NON-NLS-1$
    private static final String FORM_AUTH_REQUIRED_MSG = "authrequired";   //$NON-NLS-1$
    private static final String FORM_AUTH_FAILED_MSG   = "authfailed";   //$NON-NLS-1$


    // JNLP resource names
    static final String PROPERTY_REPOSITORY_URL           = "jnlp.prop1";            //$NON-NLS-1$
    /**
     * Keys of the system properties that doUpload reads; several of them are also read by
     * RemoteItemDialog, which uses the same repository URL, project area and cookies.
     */
    private static final String PROPERTY_ITEM_ID          = "jnlp.prop2";            //$NON-NLS-1$
    /*package*/ static final String PROPERTY_PROJECT_ID       = "jnlp.prop3";            //$NON-NLS-1$
    /*package*/ static final String PROPERTY_COOKIES_ID       = "jnlp.prop4";            //$NON-NLS-1$
    /*package*/ static final String PROPERTY_AUTHORIZATION_ID = "jnlp.prop5";            //$NON-NLS-1$
    /*package*/ static final String PROPERTY_DC_TITLE = "jnlp.prop6";                    //$NON-NLS-1$
    /*package*/ static final String PROPERTY_DC_DESCRIPTION = "jnlp.prop7";              //$NON-NLS-1$
    /*package*/ static final String PROPERTY_WORKITEM_ID    = "jnlp.prop8";              //$NON-NLS-1$
    
    /**
     * Service path appended to the repository URL; the query parameters below follow it after a
     * question mark.
     */
    private static final String CAPTURE_SERVICE      = "service/com.ibm.team.workitem.service.internal.rest.IScreenCaptureRestService";  //$NON-NLS-1$
    private static final String PROJECT_AREA_ID_PARAM = "projectId=";            //$NON-NLS-1$
    private static final String ITEM_ID_PARAM       = "itemId=";                 //$NON-NLS-1$
    private static final String ITEM_LOCATION_PARAM = "itemLocation=";           //$NON-NLS-1$
    
    /**
     * Upload the provided capture to the repository.
     * 
     * @param file
     * @param workItemLocation
     * @throws IOException
     */
    public static void doUpload(File file, String workItemLocation) throws IOException{
        
        // A null repository URL, credentials or project area raises an IOException in that order,
        // and a missing item id raises one later, all before any connection is opened.
        String repoUrl = Base64.getDecodedSystemProperty(PROPERTY_REPOSITORY_URL);
        String itemId = Base64.getDecodedSystemProperty(PROPERTY_ITEM_ID);
        String cookies = Base64.getDecodedSystemProperty(PROPERTY_COOKIES_ID);
        String projectId = Base64.getDecodedSystemProperty(PROPERTY_PROJECT_ID);
        String authValue = Base64.getDecodedSystemProperty(PROPERTY_AUTHORIZATION_ID);
        
        if (repoUrl == null){
            throw new IOException(Messages.CaptureUploader_MISSING_REPO);
        }
        
       
        // Cookies are required unless an Authorization header is supplied; they are sent with
        // the request when present.
        if (cookies == null){
            // At least one of cookies or authValue must be present; an empty authValue passes this
            // check but is not sent, since the header is added only for a non-empty value.
            if (authValue == null) {
                throw new IOException(Messages.CaptureUploader_MISSING_AUTH);
            }
        }
        
        if (projectId == null){
            throw new IOException(Messages.CaptureUploader_MISSING_PA);
        }

        // The trailing slash makes the service path a child segment, so a base ending in app
        // becomes app/service/... rather than appservice/....
        if (!repoUrl.endsWith("/")) //$NON-NLS-1$
            repoUrl = repoUrl + "/"; //$NON-NLS-1$

        URL serviceUrl;
        
        // A non-null workItemLocation takes precedence and itemId is then not needed. projectId
        // and itemId are inserted as given, while the location is URL-encoded as UTF-8 so
        // characters such as / : ? & in it stay inside the query value.
        if (workItemLocation == null){
            if (itemId == null) {
                throw new IOException(Messages.CaptureUploader_MISSING_WI);
            }
            // Use work item id. Location is built from project id and item id
            serviceUrl = new URL(repoUrl 
                                + CAPTURE_SERVICE 
                                + "?" //$NON-NLS-1$
                                + PROJECT_AREA_ID_PARAM
                                + projectId 
                                + "&" //$NON-NLS-1$
                                + ITEM_ID_PARAM 
                                + itemId);
        }
        else {
            // Use provided location URI and encode it              
            serviceUrl = new URL (repoUrl 
                    + CAPTURE_SERVICE 
                    + "?" //$NON-NLS-1$
                    + PROJECT_AREA_ID_PARAM
                    + projectId 
                    + "&" //$NON-NLS-1$
                    + ITEM_LOCATION_PARAM
                    + URLEncoder.encode(workItemLocation, UTF_8));
        }

        // Every header is set before getOutputStream below, which is the call that connects and
        // starts the request.
        HttpURLConnection con = (HttpURLConnection)serviceUrl.openConnection();
        setupLazySSLSupport(con);
        con.setRequestMethod(POST);
        con.addRequestProperty(CONNECTION,KEEP_ALIVE);
        con.addRequestProperty(CONTENT_TYPE, getContentType(file));
        // Content-Length is the file size in bytes, read before the copy; the body written below
        // is the whole file.
        con.addRequestProperty(CONTENT_LENGTH, String.valueOf(file.length()));
        if (cookies != null) {
            con.addRequestProperty(COOKIE, cookies);
        }
        
        // Add authorization header, if one was provided
        if (authValue != null && authValue.length()>0) {
            con.addRequestProperty(AUTH_HEADER, authValue);
        }
        
        con.setDoOutput(true);
        InputStream inS = null;
        OutputStream outS = null;
        try {     
            inS = new FileInputStream(file);
            outS = con.getOutputStream();
            // The file is copied in chunks of up to 65535 bytes until read returns -1; a
            // zero-length file sends an empty body.
            byte[] buffer = new byte[0xFFFF];
            for (int nbytes = 0; (nbytes = inS.read(buffer)) != -1;) {
                outS.write(buffer, 0, nbytes);
            }
        }
        finally {

            // Closing the output stream completes the request body; the response is read only
            // after this.
            if (outS != null) {
                outS.close();
            }
            if (inS != null) {
                inS.close();
            }
        }
        
        // Check whether the form authentication failed
        Map<String, List<String>> headers = con.getHeaderFields();
        // getHeaderFields waits for the server reply. This check runs before the status check, so
        // a reply carrying exactly one value of authfailed or authrequired fails even with a
        // success status.
        if (headers.containsKey(FORM_AUTH_HEADER)){
            List<String> values = headers.get(FORM_AUTH_HEADER);
            if (values.size() == 1){
                if (values.contains(FORM_AUTH_FAILED_MSG) || values.contains(FORM_AUTH_REQUIRED_MSG)){
                    throw new IOException(Messages.CaptureUploader_AUTH_FAILED);
                }   
            }
        }

        int responseCode = con.getResponseCode();
        // Only statuses of 400 and above fail; lower codes return normally. The message is
        // URL-decoded and followed by the code, so Not%20Found with 404 yields Not Found (404);
        // with no message the text is just the code.
        if (responseCode >= 400) {
            StringBuilder result = new StringBuilder();
            // Decode any message received from the server
            if (con.getResponseMessage() != null) {
                result.append(URLDecoder.decode(con.getResponseMessage(), UTF_8))
                .append(" (").append(responseCode).append(")");   //$NON-NLS-1$//$NON-NLS-2$
            }
            else {
                result.append(responseCode);
            }

            throw new IOException(result.toString());
        }

    }

    /**
     * Chooses the MIME type by file extension only; any unknown extension falls through to PNG.
     */
    private static String getContentType(File file){
        // Matching is case-sensitive, so shot.JPG or shot.BMP are also sent as image/png.
        String name = file.getName();
        if (name.endsWith(".png")) //$NON-NLS-1$
            return IMAGE_PNG;
        if (name.endsWith(".jpeg") || name.endsWith(".jpg")) //$NON-NLS-1$ //$NON-NLS-2$
            return IMAGE_JPEG;
        if (name.endsWith(".bmp")) //$NON-NLS-1$
            return IMAGE_BMP;
        return IMAGE_PNG;   // default
    }
    
    /**
     * Setup https support (uses the platform's default certificate and host name validation)
     * @param urlConnection Url connection (only https connections are changed)
     */
    private static void setupLazySSLSupport(URLConnection urlConnection) {
        // Plain HTTP connections are left unchanged; HTTPS ones get the JVM-wide default socket
        // factory and host name verifier set on this connection.
        if (!(urlConnection instanceof HttpsURLConnection)) {
            return;
        }
        
        ((HttpsURLConnection) urlConnection).setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
        ((HttpsURLConnection) urlConnection).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
    }
    
    
}
