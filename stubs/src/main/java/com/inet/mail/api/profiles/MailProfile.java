/*
 * Stand-in for the host framework's MailProfile: the known mail providers (host, port and OAuth
 * provider) that an account can name instead of a server. This host knows no provider, so an
 * account always names its own server.
 */
package com.inet.mail.api.profiles;

/**
 * A mail provider's IMAP server and OAuth provider.
 */
public class MailProfile {

    private final String imapHost;

    private final String imapPort;

    private final String oauthProvider;

    private MailProfile( String imapHost, String imapPort, String oauthProvider ) {
        this.imapHost = imapHost;
        this.imapPort = imapPort;
        this.oauthProvider = oauthProvider;
    }

    /**
     * Returns the profile of a provider.
     * @param provider the name of the provider, may be null
     * @return the profile; always null, since this host knows no provider
     */
    public static MailProfile getProfile( String provider ) {
        return null;
    }

    /**
     * @return the host of the provider's IMAP server
     */
    public String getImapHost() {
        return imapHost;
    }

    /**
     * @return the port of the provider's IMAP server
     */
    public String getImapPort() {
        return imapPort;
    }

    /**
     * @return the name of the OAuth provider that signs in to the provider's server
     */
    public String getOauthProvider() {
        return oauthProvider;
    }
}
