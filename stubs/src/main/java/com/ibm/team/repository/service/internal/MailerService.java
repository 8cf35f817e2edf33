/*
 * Stand-in for the repository server's mail service (host code that can't be had): sends through
 * the SMTP server the settings name with JavaMail. Mail is enabled when
 * "com.ibm.team.repository.mail.smtp.host" is set; the sender comes from
 * "com.ibm.team.repository.mail.from" (and ".from.name").
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.MailSender;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailerService implements IMailerService {

    public static final String SMTP_HOST = "com.ibm.team.repository.mail.smtp.host";
    public static final String SMTP_PORT = "com.ibm.team.repository.mail.smtp.port";
    public static final String FROM = "com.ibm.team.repository.mail.from";
    public static final String FROM_NAME = "com.ibm.team.repository.mail.from.name";

    public boolean isMailEnabled() {
        return System.getProperty(SMTP_HOST) != null;
    }

    public MailSender getDefaultSender() {
        String from = System.getProperty(FROM);
        try {
            return new MailSender(from, System.getProperty(FROM_NAME, from), from);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void sendMail(MailSender sender, String to, String subject, String body, String cc) throws MessagingException {
        Properties p = new Properties();
        p.setProperty("mail.smtp.host", System.getProperty(SMTP_HOST));
        p.setProperty("mail.smtp.port", System.getProperty(SMTP_PORT, "25"));
        MimeMessage message = new MimeMessage(Session.getInstance(p));
        message.setFrom(sender.getFrom());
        if (sender.getReplyTo() != null) {
            message.setReplyTo(InternetAddress.parse(sender.getReplyTo()));
        }
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        if (cc != null && !cc.trim().isEmpty()) {
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
        }
        message.setSubject(subject, "UTF-8");
        message.setText(body, "UTF-8");
        Transport.send(message);
    }
}
