/*
 * Stand-in for the host framework's BaseEmail: a mail that is sent over the SMTP server of the
 * settings (host, port, user and password from ConfigKey), through javax.mail.
 */
package com.inet.mail.api;

import java.util.Date;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * A mail with subject, text and recipients that subclasses supply; {@link #send(InternetAddress)}
 * delivers it to the configured SMTP server.
 */
public abstract class BaseEmail {

    /** The logger of the mail functions. */
    public static final Logger LOGGER = LogManager.getLogger( "Mail" );

    /** The timeout in milliseconds for connecting to and talking with the SMTP server. */
    private static final int   TIMEOUT = 30_000;

    private final Properties   headers = new Properties();

    /**
     * Returns whether an SMTP server is configured, that is whether mails can be sent.
     * @return true if the SMTP host is set
     */
    public static boolean isSmtpConfigured() {
        String host = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.MAIL_SMTPHOST );
        return host != null && !host.trim().isEmpty();
    }

    /**
     * @return the text of the mail
     * @throws MessagingException if the text can not be made
     */
    public abstract String getMessage() throws MessagingException;

    /**
     * @return the subject of the mail
     * @throws MessagingException if the subject can not be made
     */
    public abstract String getSubject() throws MessagingException;

    /**
     * @return the recipients of the mail
     * @throws MessagingException if the recipients can not be made
     */
    public abstract InternetAddress[] getTo() throws MessagingException;

    /**
     * Returns the additional header lines of the mail; a subclass adds its own to them.
     * @return the header names and values, changeable
     */
    public Properties getHeaders() {
        return headers;
    }

    /**
     * Returns the content type of the text: HTML when the text starts with an HTML element, plain
     * text otherwise; always in UTF-8.
     * @return the content type
     * @throws MessagingException if the text can not be made
     */
    protected String getContentType() throws MessagingException {
        String text = getMessage();
        String start = text == null ? "" : text.trim().toLowerCase();
        boolean html = start.startsWith( "<html" ) || start.startsWith( "<!doctype html" ) || start.startsWith( "<body" );
        return ( html ? "text/html" : "text/plain" ) + "; charset=UTF-8";
    }

    /**
     * Called when the SMTP server refuses the login. The default throws the failure on. A subclass
     * that returns has dealt with it; the mail is then sent if the transport is connected.
     * @param afe the failure
     * @param transport the transport that could not connect
     * @param session the mail session
     * @param props the properties of the session
     * @return anything; the value is not used
     * @throws AuthenticationFailedException if the failure is not dealt with
     */
    protected Object authenticationFailedHook( AuthenticationFailedException afe, Transport transport, Session session, Properties props ) throws AuthenticationFailedException {
        throw afe;
    }

    /**
     * Sends the mail over the configured SMTP server.
     * @param sender the sender; null for the sender of the settings
     * @throws MessagingException if no SMTP server is configured, the mail can not be made, or the
     *             server does not accept it
     */
    public void send( InternetAddress sender ) throws MessagingException {
        if( !isSmtpConfigured() ) {
            throw new MessagingException( "No SMTP server is configured." );
        }
        String host = ConfigKey.MAIL_SMTPHOST.<String>getCurrent().trim();
        Integer port = ConfigKey.MAIL_SMTPPORT.getCurrent();
        String user = ConfigKey.MAIL_SMTPUSER.getCurrent();
        String password = ConfigKey.MAIL_SMTPPASSWORD.getCurrent();
        boolean auth = user != null && !user.isEmpty();

        Properties props = new Properties();
        props.setProperty( "mail.smtp.host", host );
        props.setProperty( "mail.smtp.port", String.valueOf( port == null ? 25 : port ) );
        props.setProperty( "mail.smtp.connectiontimeout", String.valueOf( TIMEOUT ) );
        props.setProperty( "mail.smtp.timeout", String.valueOf( TIMEOUT ) );
        props.setProperty( "mail.smtp.writetimeout", String.valueOf( TIMEOUT ) );
        props.setProperty( "mail.smtp.auth", String.valueOf( auth ) );
        Session session = Session.getInstance( props );

        MimeMessage msg = new MimeMessage( session );
        if( sender == null ) {
            String configured = ConfigKey.MAIL_SENDER.getCurrent();
            if( configured != null && !configured.trim().isEmpty() ) {
                sender = new InternetAddress( configured.trim() );
            }
        }
        if( sender != null ) {
            msg.setFrom( sender );
        } else {
            msg.setFrom();
        }
        msg.setRecipients( Message.RecipientType.TO, getTo() );
        msg.setSubject( getSubject(), "UTF-8" );
        String text = getMessage();
        msg.setContent( text == null ? "" : text, getContentType() );
        for( String name : headers.stringPropertyNames() ) {
            msg.setHeader( name, headers.getProperty( name ) );
        }
        msg.setSentDate( new Date() );
        msg.saveChanges();

        Transport transport = session.getTransport( "smtp" );
        try {
            try {
                transport.connect( host, port == null ? 25 : port, auth ? user : null, auth ? password : null );
            } catch( AuthenticationFailedException afe ) {
                authenticationFailedHook( afe, transport, session, props );
                if( !transport.isConnected() ) {
                    throw afe;
                }
            }
            transport.sendMessage( msg, msg.getAllRecipients() );
            LOGGER.debug( "Mail \"" + msg.getSubject() + "\" sent to " + host );
        } finally {
            if( transport.isConnected() ) {
                transport.close();
            }
        }
    }
}
