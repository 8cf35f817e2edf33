/*
 * Stand-in for the repository server's error report (host code that can't be had): a status, a
 * message, details and an optional cause, rendered for an HTTP error response.
 */
package com.ibm.team.jfs.app.error;

import java.io.IOException;
import java.io.OutputStream;

public interface IErrorReport {

    enum Representation {
        RDF_XML
    }

    void setDetailedMessage(String detailedMessage);

    void render(Representation representation, OutputStream out) throws IOException;
}
