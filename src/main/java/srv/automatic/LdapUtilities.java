package srv.automatic;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.LdapConnectionInfo;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.InitialLdapContext;

/**
 * Utilities used to access an LDAP source for user data
 *
 */
public class LdapUtilities {

    /**
     * LDAP array identifier for the user account control
     */
    static final String ACCOUNT_CONTROL = "userAccountControl";

    /**
     * Constant indicating that the account has been disabled
     */
    static final int ACCOUNT_DISABLED = 0x0002;

    /**
     * jndi attribute indicating if address should be hidden from outlook address lists.
     */
    public static final String HIDE_FROM_ADDRESSLISTS = "msExchHideFromAddressLists";

    /**
     * LDAP attribute for profile picture
     */
    public static final String OPENLDAP_IMAGE_ATTRIBUTE = "jpegPhoto";

    /**
     * Attribute for pictures in active directory
     */
    public static final String ACTIVE_DIRECTORY_IMAGE_ATTRIBUTE = "thumbnailPhoto";

    private final static Logger logger = LogManager.getLogger( "Data Import" );

    /**
     * Set the seach scope for a directory search to subtree and return the attributes requested.
     */
    public static SearchControls getSearchControls( String[] attrs ) {
        SearchControls sc = new SearchControls();
        sc.setSearchScope( SearchControls.SUBTREE_SCOPE );
        if( attrs != null ) {
            sc.setReturningAttributes( attrs );
        }
        return sc;
    } // getSearchControls

    /**
     * Return the javax.naming.directory.DirContext from an ldapConnectionInfo
     *
     * @param ldapConn {@link LdapConnectionInfo}
     * @throws NamingException
     */
    public static InitialLdapContext getDirContext( LdapConnectionInfo ldapConn ) throws NamingException {
        String host = ldapConn.getHost();
        String user = ldapConn.getUser();
        int port = ldapConn.getPort();
        String pwd = ldapConn.getDecodedPassword();
        String domaene = ldapConn.getDomaene();
        boolean useSsl = ldapConn.isSsl();
        InitialLdapContext ctx = null;
        // The JNDI environment is built on the properties of the current configuration, and the
        // LDAP entries below are put into that object.
        Properties envLdap = ConfigurationManager.getInstance().getCurrent().getProperties();
        envLdap.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" );
        envLdap.put( Context.PROVIDER_URL, "ldap://" + host + ":" + port );

        String authentication = "simple";
        // setup the authentication method which is used for the connection to the ldap server
        envLdap.put( Context.SECURITY_AUTHENTICATION, authentication );

        // set username with domain only if "cn=..." is not in username (OpenLdap)
        if( domaene.length() != 0 && !user.startsWith( "cn=" ) ) {
            user = domaene + "\\" + user;
        }
        envLdap.put( Context.SECURITY_PRINCIPAL, user );
        envLdap.put( Context.SECURITY_CREDENTIALS, pwd );
        // set read timeout to not let the user wait more than 5 seconds
        envLdap.put( "com.sun.jndi.ldap.read.timeout", "5000" );

        if( useSsl ) {
            envLdap.put( Context.SECURITY_PROTOCOL, "ssl" );
        }

        try {
            // Any Throwable from the first bind triggers one retry. A failure of the retry
            // propagates to the caller.
            ctx = new InitialLdapContext( envLdap, null );
        } catch( Throwable e ) {
            // if the login fails, retry with the user name converted to an LDAP name
            envLdap.put( Context.SECURITY_PRINCIPAL, convertToLdapName( "cn", user ) );
            ctx = new InitialLdapContext( envLdap, null );
        }
        return ctx;
    }

    /**
     * Return the search contexts, either from the filter or from the defaults of the connected LDAP server.
     */
    public static String[] getSearchContext( DirContext ctx, String filter ) throws NamingException {
        // If neither the filter nor the server supplies a context, a single empty search base is
        // returned.
        String[] result = { "" };

        if( filter != null && filter.length() > 0 ) {
            // The controls are specified in the ldapSearchContext, with several context separated by ;
            result = filter.split( ";" );
        }
        // If Search context is empty, try to read the defautls of the connected LDAP server
        else {
            logger.debug( "Generelle Attribute:" );
            // The empty name addresses the connected context itself, whose attribute IDs are
            // scanned for a naming context.
            Attributes gAttrs = ctx.getAttributes( "" );
            NamingEnumeration<String> gEnum = gAttrs.getIDs();
            while( enumerationHasMore( gEnum ) ) {
                String str = gEnum.next();
                logger.debug( str );
                // If several matching attributes exist, the last one read wins.
                if( str.equalsIgnoreCase( "defaultNamingContext" ) || str.equalsIgnoreCase( "dn" )
                    || str.equalsIgnoreCase( "distinguishedName" ) ) {
                    // Only the first value of the attribute is used.
                    String attrValue = ctx.getAttributes( "" ).get( str ).get().toString();
                    if( attrValue.indexOf( ';' ) > -1 ) {
                        result = attrValue.split( ";" );
                    } else {
                        // This overwrites just the first element of whatever array result
                        // currently holds.
                        result[0] = attrValue;
                    }

                }
            }
            gEnum.close();
        }

        // Each context is trimmed, so "a; b" yields "a" and "b".
        for( int i = 0; i < result.length; i++ ) {
            result[i] = result[i].trim();
            logger.debug( i + 1 + ". SearchContext: " + result[i] );
        }
        return result;
    }

    /** protected against internal naming enumeration failures and no more elements available **/
    public static boolean enumerationHasMore( NamingEnumeration enumeration ) {
        try {
            return enumeration.hasMore();
        } catch( NamingException ex ) {
            return false;
        }
    }

    /**
     * Build a string suitable to connect with the directory by appending the attribut type to all elements in name
     * devided by "."
     */
    private static String convertToLdapName( String attribut, String name ) {
        // A null name yields "cn=".
        if( name == null ) {
            name = "";
        }

        int idx1 = 0;
        // Dots take precedence over backslashes. "a.b.c" becomes "cn=a,cn=b,cn=c" in the given
        // order.
        int idx2 = name.indexOf( '.', idx1 );
        if( idx2 >= 0 ) {
            StringBuffer sb = new StringBuffer();
            do {
                sb.append( attribut ).append( '=' ).append( name.substring( idx1, idx2 ) ).append( ',' );
                idx1 = idx2 + 1;
                idx2 = name.indexOf( '.', idx1 );
            } while( idx2 >= 0 );

            sb.append( attribut ).append( '=' ).append( name.substring( idx1 ) );

            return sb.toString();
        } else {
            idx1 = name.length();
            // Backslash parts are emitted right to left, so "CORP\admin" becomes
            // "cn=admin,cn=CORP".
            idx2 = name.lastIndexOf( '\\', idx1 - 1 );
            if( idx2 >= 0 ) {
                StringBuffer sb = new StringBuffer();
                do {
                    sb.append( attribut ).append( '=' ).append( name.substring( idx2 + 1, idx1 ) ).append( ',' );
                    idx1 = idx2;
                    idx2 = name.lastIndexOf( '\\', idx1 - 1 );
                } while( idx2 >= 0 );

                sb.append( attribut ).append( '=' ).append( name.substring( 0, idx1 ) );

                return sb.toString();
            }
        }

        // A name without separators becomes, for example, "cn=admin".
        return attribut + '=' + name;
    }

    /**
     * Helper function for the default attribute ldap mapping
     *
     * @param mainAttributes {@link StringIntHashMap}
     */
    protected static void initLDAPmainAttributes( StringIntHashMap mainAttributes ) {
        // Both OpenLDAP and Active Directory attribute names are listed, such as uid and
        // sAMAccountName or jpegPhoto and thumbnailPhoto, so either server type is covered.
        mainAttributes.put( "uid", 0 );
        mainAttributes.put( "sAMAccountName", 0 );
        mainAttributes.put( "cn", 0 );
        mainAttributes.put( "sn", 0 );
        mainAttributes.put( "givenName", 0 );
        mainAttributes.put( "l", 0 );
        mainAttributes.put( "dn", 0 );
        mainAttributes.put( "distinguishedName", 0 );
        mainAttributes.put( "ou", 0 );
        mainAttributes.put( "personalTitle", 0 );
        mainAttributes.put( "manager", 0 );

        mainAttributes.put( "telephoneNumber", 0 );
        mainAttributes.put( "office", 0 );
        mainAttributes.put( "physicalDeliveryOfficeName", 0 );
        mainAttributes.put( "department", 0 );
        mainAttributes.put( "mail", 0 );

        mainAttributes.put( ACCOUNT_CONTROL, 0 );
        mainAttributes.put( HIDE_FROM_ADDRESSLISTS, 0 );
        mainAttributes.put( OPENLDAP_IMAGE_ATTRIBUTE, 0 );
        mainAttributes.put( ACTIVE_DIRECTORY_IMAGE_ATTRIBUTE, 0 );
    }


}
