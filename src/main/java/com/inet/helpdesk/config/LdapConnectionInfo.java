package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.utils.SecurityUtils;

/**
 * A connection to an LDAP directory that the user and device imports read from. Stored as JSON in
 * the {@link LdapConnectionInfoMap}; the password is stored encoded.
 */
@JsonData
public class LdapConnectionInfo
{
    private String  host          = "";

    private int     port          = 389;

    private String  user          = "";

    private String  password      = "";

    private String  domaene       = "";

    private boolean ssl;

    private String  searchContext = "";

    /**
     * @return the host name of the LDAP server
     */
    public String getHost()
    {
        return host;
    }

    /**
     * @return the port of the LDAP server
     */
    public int getPort()
    {
        return port;
    }

    /**
     * @return the user name to bind with
     */
    public String getUser()
    {
        return user;
    }

    /**
     * @return the plain password to bind with
     */
    public String getDecodedPassword()
    {
        return SecurityUtils.decodePassword( password );
    }

    /**
     * @return the domain put before a user name that is not a "cn=" name, empty for none
     */
    public String getDomaene()
    {
        return domaene == null ? "" : domaene;
    }

    /**
     * @return whether the connection uses SSL
     */
    public boolean isSsl()
    {
        return ssl;
    }

    /**
     * @return the search bases separated by ';', empty for the server's default naming context
     */
    public String getSearchContext()
    {
        return searchContext;
    }
}
