/*
 * Stand-in for the host framework's MailProfile: the known mail providers (host, port and OAuth
 * provider) that an account can name instead of a server. This host knows no provider, so an
 * account always names its own server.
 */
package com.inet.mail.api.profiles;

import java.util.Collections;
import java.util.List;

/**
 * A mail provider's IMAP server and OAuth provider.
 */
public class MailProfile {

    /** Whether accounts may sign in by OAuth (XOAUTH2) through a provider's profile. */
    public static final boolean XOAUTH2 = true;

    private final String name;

    private final String displayName;

    private final String imapScopes;

    private final String imapHost;

    private final String imapPort;

    private final String oauthProvider;

    private MailProfile( String name, String displayName, String imapScopes, String imapHost, String imapPort, String oauthProvider ) {
        this.name = name;
        this.displayName = displayName;
        this.imapScopes = imapScopes;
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
     * @return the profiles of the known providers; none, since this host knows no provider
     */
    public static List<MailProfile> getAvailableProfiles() {
        return Collections.emptyList();
    }

    /**
     * @return the name of the provider, which an account stores
     */
    public String getName() {
        return name;
    }

    /**
     * @return the name of the provider shown
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the OAuth scopes that reading the provider's IMAP server needs, separated by spaces
     */
    public String getImapScopes() {
        return imapScopes;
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
