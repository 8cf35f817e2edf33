/*
 * Submits a feedback form over HTTP in two rounds. First it GETs a fixed document page, following
 * 300/301/302 redirects by hand, and extracts a five-digit verification number from the text
 * "Verification number: nnnnn". Then it POSTs a URL-encoded form carrying that number and
 * messageText to the feedback URL, follows redirects the same way, and checks the reply for a
 * thank-you phrase. Every failure ends as a printed stack trace, including a missing number or a
 * reply without the phrase, so the Ant build carries on.
 */
package com.ibm.autopd.anttasks.sharedelements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.Task;

/**
 *
 * Sends feedback to the support document feedback form.
 * 
 */
public class SendSTMPEmail extends Task {

    /** The support site; the system property support.host (host[:port]) points it elsewhere. */
    private static final String HOST = System.getProperty("support.host", "support.example");
    private static final String HOST_URL = "http://" + HOST + "/support/docfb.wss";
    /**
     * The same uid is sent again in the POST body.
     */
    private static final String TECHNOTE_URL = "http://" + HOST + "/support/docview.wss?uid=swg21268540";
    private String messageText = "";
    private String selection = null;
    private String ISA = "Example Support Assistant";

    /**
     * Method for executing the task
     */
    public void execute() {
        try {
            URL url;
            URLConnection connection;
            BufferedReader readerIn;
            InputStream in;
            OutputStream out;
            HttpURLConnection test;
            boolean redirect = false;

            url = new URL(HOST_URL);
            connection = new URL(TECHNOTE_URL).openConnection();
            do {
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setAllowUserInteraction(false);
                in = connection.getInputStream();
                readerIn = new BufferedReader(new InputStreamReader(in));

                //check to see if we got redirected
                test = (HttpURLConnection) connection;
                int response = test.getResponseCode();
                // HttpURLConnection follows same-protocol redirects on its own by default, so
                // these codes mainly surface for redirects it does not follow. Codes 303 and 307
                // are not treated as redirects here.
                redirect = response == 301 || response == 302 || response == 300;
                if (redirect) {
                    // A relative or missing Location makes the URL constructor throw. A Location
                    // with a non-HTTP scheme fails the cast on the next pass. Both are caught
                    // below.
                    String newURL = test.getHeaderField("Location");
                    URL newurl = new URL(newURL);
                    connection = newurl.openConnection();
                }
            } while (redirect);

            String arg = null;
            StringBuffer response = new StringBuffer();
            String ver = "";

            //get the verification number
            while ((arg = readerIn.readLine()) != null) {
                response.append(arg);
            }
            // \s allows exactly one whitespace character before the digits. For "Verification
            // number: 48213", the first find returns that whole phrase and the second pattern
            // pulls out "48213".
            Pattern pt = Pattern.compile("Verification number:\\s\\d{5}");
            Matcher mtr = pt.matcher(response.toString());

            if (mtr.find()) {
                pt = Pattern.compile("\\d{5}");
                mtr = pt.matcher(mtr.group());
                mtr.find();
                String verification = mtr.group();

                StringBuffer body = new StringBuffer();
                body.append("rs=0");
                body.append("&uid=swg21268540");
                body.append("&loc=en_US");
                body.append("&sec=" + verification);
                body.append("&q1=1");
                body.append("&q2=1");
                body.append("&q3=yes");
                body.append("&secfd=" + verification);

                body.append("&comment=");
                // A null selection, or one equal to the full ISA name in any case, becomes "ISA",
                // which opens the comment field.
                if ((selection == null) || (selection.equalsIgnoreCase(ISA))) {
                    selection = "ISA"; //in case we pass in the full name for ISA
                }
                body.append(selection + " Lite Feedback Body \n");
                // The message is URL encoded as UTF-8 before it is appended.
                if (messageText != null && messageText.length() > 0) {
                    // Only messageText is URL-encoded; the prefix line before it is appended as
                    // is.
                    body.append(URLEncoder.encode(messageText, "UTF-8"));
                }

                url = new URL(HOST_URL);
                connection = url.openConnection();
                do {
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setAllowUserInteraction(false);
                    connection.setRequestProperty("Content-Length", String.valueOf(body.length()));
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Each pass writes the whole body again, so a redirected POST resends the form
                    // to the new location.
                    out = connection.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(out);
                    writer.write(body.toString());
                    writer.flush();
                    writer.close();
                    in = connection.getInputStream();
                    readerIn = new BufferedReader(new InputStreamReader(in));

                    //check for the redirect
                    test = (HttpURLConnection) connection;
                    int response2 = test.getResponseCode();
                    redirect = response2 == 301 || response2 == 302 || response2 == 300;
                    if (redirect) {
                        String newURL = test.getHeaderField("Location");
                        URL newurl = new URL(newURL);
                        connection = newurl.openConnection();
                    }
                } while (redirect);

                arg = null;
                StringBuffer checkStatus = new StringBuffer();
                while ((arg = readerIn.readLine()) != null) {
                    checkStatus.append(arg);
                }
                //check to see if we got the 'Thank you' message
                if ((checkStatus.indexOf("Thank you for taking the time")) > -1) {
                    // feedback accepted
                } else {
                    throw new IOException();
                }
            } else {
                // A page without a verification number ends the task before anything is posted.
                throw new Exception();
            }
        } catch (Exception ce) {
            // No exception leaves execute, so the calling build always sees this task succeed.
            ce.printStackTrace();
        }
    }

    public String getMessageText() {
        return this.messageText;
    }

    public void setMessageText(String aMessage) {
        this.messageText = aMessage;
    }
}
