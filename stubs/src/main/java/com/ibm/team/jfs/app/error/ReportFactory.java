/*
 * Stand-in for the repository server's error report factory (host code that can't be had).
 */
package com.ibm.team.jfs.app.error;

import com.ibm.team.foundation.common.text.XMLString;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ReportFactory {

    private static final String NS = "http://jazz.net/xmlns/prod/jazz/foundation/1.0/";

    public static IErrorReport createErrorReport(int status, String message) {
        return new Report(status, message, null);
    }

    public static IErrorReport createErrorReport(int status, Throwable t) {
        return new Report(status, t.getClass().getName() + (t.getMessage() != null ? ": " + t.getMessage() : ""), null);
    }

    public static IErrorReport createErrorReport(int status, String message, IErrorReport cause) {
        return new Report(status, message, (Report) cause);
    }

    private static class Report implements IErrorReport {
        private final int status;
        private final String message;
        private final Report cause;
        private String detailedMessage;

        Report(int status, String message, Report cause) {
            this.status = status;
            this.message = message;
            this.cause = cause;
        }

        public void setDetailedMessage(String detailedMessage) {
            this.detailedMessage = detailedMessage;
        }

        public void render(Representation representation, OutputStream out) throws IOException {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            sb.append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:err=\"").append(NS).append("\">");
            append(sb);
            sb.append("</rdf:RDF>");
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }

        private void append(StringBuilder sb) {
            sb.append("<err:Error><err:statusCode>").append(status).append("</err:statusCode>");
            if (message != null) {
                sb.append("<err:message>").append(XMLString.createFromPlainText(message).getXMLText()).append("</err:message>");
            }
            if (detailedMessage != null) {
                sb.append("<err:detailedMessage>").append(XMLString.createFromPlainText(detailedMessage).getXMLText()).append("</err:detailedMessage>");
            }
            if (cause != null) {
                sb.append("<err:cause>");
                cause.append(sb);
                sb.append("</err:cause>");
            }
            sb.append("</err:Error>");
        }
    }
}
