package com.inet.helpdesk.config;

import java.util.HashMap;

/**
 * The LDAP connections of the imports by their name, stored as JSON under
 * {@link HDConfigKeys#LDAP_CONNECTION_INFOS}.
 */
public class LdapConnectionInfoMap extends HashMap<String, LdapConnectionInfo>
{
    private static final long serialVersionUID = 1L;
}
