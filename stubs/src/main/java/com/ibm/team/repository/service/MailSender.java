/*
 * Stand-in for the sender of the repository server's mail (host code that can't be had): the
 * sender's address with its display name, and the reply-to address.
 */
package com.ibm.team.repository.service;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.InternetAddress;

public class MailSender {

    private final String replyTo;
    private final InternetAddress from;

    /** UnsupportedEncodingException when the name can't be encoded for a mail header. */
    public MailSender(String replyTo, String name, String address) throws UnsupportedEncodingException {
        this.replyTo = replyTo;
        this.from = new InternetAddress(address, name, "UTF-8");
    }

    public String getReplyTo() {
        return replyTo;
    }

    public InternetAddress getFrom() {
        return from;
    }
}
