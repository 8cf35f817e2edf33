/*
 * Stand-in for the sender of the repository server's mail (host code that can't be had).
 */
package com.ibm.team.repository.service;

public class MailSender {

    private final String replyTo;
    private final String name;
    private final String address;

    public MailSender(String replyTo, String name, String address) {
        this.replyTo = replyTo;
        this.name = name;
        this.address = address;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
