/*
 * Stand-in for the repository server's mail service (host code that can't be had).
 */
package com.ibm.team.repository.service;

import javax.mail.MessagingException;

public interface IMailerService {

    boolean isMailEnabled();

    /** The sender the server's settings name. */
    MailSender getDefaultSender();

    /** Sends a plain text mail; cc may be null. */
    void sendMail(MailSender sender, String to, String subject, String body, String cc) throws MessagingException;
}
