package com.inet.helpdesk.core.model.dataimport;

import com.inet.annotations.JsonData;

/**
 * A source that data can be imported from: a named LDAP connection or a named database
 * connection, as the import settings refer to it by {@code connectionName} and {@code ldap}.
 */
@JsonData
public class ConnectionEntry
{
    private String  name;

    private boolean ldap;

    /**
     * Creates an entry.
     * @param name the name of the connection
     * @param ldap true for an LDAP connection, false for a database connection
     */
    public ConnectionEntry( String name, boolean ldap )
    {
        this.name = name;
        this.ldap = ldap;
    }

    /**
     * @return the name of the connection
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return true for an LDAP connection, false for a database connection
     */
    public boolean isLdap()
    {
        return ldap;
    }
}
