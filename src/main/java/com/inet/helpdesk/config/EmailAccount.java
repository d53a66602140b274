package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.utils.SecurityUtils;
import com.inet.id.GUID;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Data class for email configuration.
 */
@JsonData
public class EmailAccount
{
    /**
     * Id of an account
     */
    private String id;

    /**
     * OAuth provider of an account. E.g. "google", "azure" for OAuth or {@code null} for regular auth.
     */
    private String provider;

    /**
     * The oAuthRefreshToken used to obtain new access tokens.
     */
    private String refreshToken;

    /**
     * Field is deprecated. Use refreshToken instead.
     */
    @SuppressWarnings("unused")
    @Deprecated
    private transient String refeshToken;

    /**
     * Account username
     */
    private String account;

    /**
     * Password for account.
     */
    private String password;

    /**
     * Email adress of the account
     */
    private String from;

    /**
     * Name of the sender in case of an outgoing email
     */
    private String fromName;

    /**
     * Name of the category of the account to create tickets.
     *
     * @see #categoryId
     */
    private String category = "";

    /**
     * ID of the category
     */
    private Integer categoryId = -1;

    /**
     * Values to ignore email with automatic bundle information
     */
    private String noBundles = "*";

    /**
     * Template for the account
     */
    private String template;

    /**
     * Error message of the last connect or read
     */
    private String errorMessage;

    /**
     * Host name of the mail server
     */
    private String host;

    /**
     * Port of the mail server
     */
    private int port;

    /**
     * Protocol for the account
     */
    private EmailProtocol protocol = EmailProtocol.IMAP;

    /**
     * Decides if SMTP should be secured
     */
    private boolean ssl;

    /**
     * Will Domain be created or not
     */
    private boolean createDomain = true;

    /**
     * Will User be created or not
     */
    private boolean newUser = true;

    /**
     * Priority of the account
     */
    private int priority;

    @SuppressWarnings("unused")
    private String directory;

    /**
     * Resource ID of the account
     */
    private int resID;

    /**
     * Flag to prevent plain authentication
     */
    private boolean preventPlainAuth = true;

    /**
     * Flag to prevent NTLM authentication
     */
    private boolean preventNtlmAuth = false;

    /**
     * GUID of a fallback owner
     */
    private GUID fallbackOwnerGUID;

    /**
     * Only accept tickets from this account if they target an already existing ticket.
     */
    private boolean onlyAcceptEmailsForExistingTickets;

    /**
     * The fixed email of the account.
     */
    private String accountEmailAddress;

    /**
     * @param id the ID for an email account
     */
    public void setId( String id )
    {
        this.id = id;
    }

    /**
     * @return the ID of an email account
     */
    public String getID()
    {
        return id;
    }

    /**
     * @param provider set oAuth provider. E.g. "google", "azure" for OAuth or {@code null} for regular auth.
     */
    void setProvider( @Nullable String provider )
    {
        this.provider = provider;
    }

    /**
     * @return oAuth provider. E.g. "google", "azure" for OAuth or {@code null} for regular auth.
     */
    @Nullable
    public String getProvider()
    {
        return provider;
    }

    /**
     * @param refreshToken oAuth refresh token.
     */
    public void setRefreshToken( @Nullable String refreshToken )
    {
        this.refreshToken = refreshToken;
    }

    /**
     * @return oAuth refresh token.
     */
    @Nullable
    public String getRefreshToken()
    {
        return refreshToken;
    }

    /**
     * @param account The account of this mail account.
     */
    public void setAccount( String account )
    {
        this.account = account;
    }

    /**
     * Returns the account name like configured in this object.
     * @return the {@code account}.
     */
    public String getAccount()
    {
        return account;
    }

    /**
     * @param pw the encoded password
     */
    public void setPasswordEncoded( String pw )
    {
        password = pw;
    }

    /**
     * Returns the password like configured in this object.
     * @return the encoded password.
     */
    public String getPasswordEncoded()
    {
        return password;
    }

    /**
     * @param pw the decoded password
     */
    public void setPasswordDecoded( String pw )
    {
        if( pw == null )
            pw = "";
        this.password = SecurityUtils.encodePassword( pw.toCharArray() );
    }

    /**
     * Returns the password like configured in this object.
     * @return the decoded password.
     */
    public String getPasswordDecoded()
    {
        if( password == null || password.length() == 0 )
            return "";

        String pwd = password;
        try
        {
            pwd = new String( Base64.getDecoder().decode( password.getBytes( StandardCharsets.UTF_8 ) ), StandardCharsets.UTF_8 );
        }
        catch( IllegalArgumentException ex )
        {
            HDLogger.debug( "Password was not Base64." );
        }

        if( pwd.charAt( 0 ) == 1 )
        {
            char[] c = pwd.toCharArray();
            for( int i = 1; i < c.length; i++ )
            {
                c[i] ^= 0x24;
            }
            return new String( c, 1, c.length - 1 );
        }
        byte[] b = pwd.getBytes();
        for( int i = 0; i < b.length; i++ )
        {
            b[i] ^= 0x24;
        }
        return new String( b );
    }

    /**
     * @param e the from address to set
     */
    public void setFrom( String e )
    {
        from = e;
    }

    /**
     * Returns the from address.
     * @return the {@code from} value, may be null.
     */
    public String getFrom()
    {
        return from;
    }

    /**
     * @param name the fromName to set
     */
    public void setFromName( String name )
    {
        fromName = name;
    }

    /**
     * Returns the name of the sender in outgoing emails.
     * @return the {@code fromName} value, may be null.
     */
    public String getFromName()
    {
        return fromName;
    }

    /**
     * @param b the bundleID to set
     */
    public void setNoBundles( String b )
    {
        noBundles = b;
    }

    /**
     * Returns a comma separated list of all bundles that should used to find the system of a message.
     * Can contain an '*' to search in all not blocked bundles.
     * @return the {@code noBundles} entrie
     */
    public String getNoBundles()
    {
        return noBundles;
    }

    /**
     * @param template the template to set
     */
    public void setTemplate( String template )
    {
        this.template = template;
    }

    /**
     * Return the name of the message template that should be used for reading messages.
     * @return the {@code template} entry, may be null.
     */
    public String getTemplate()
    {
        return template;
    }

    /**
     * @param errorMessage the errorMessage to set
     */
    public void setErrorMessage( String errorMessage )
    {
        this.errorMessage = errorMessage;
    }

    /**
     * Returns a errorMessage like {@code java.net.UnknownHostException} if a error occurred while connecting or reading.
     * @return the {@code errorMessage}.
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * @param port the port to set
     */
    public void setPort( String port )
    {
        try
        {
            this.port = port == null || port.isEmpty() ? 0 : Integer.parseInt( port );
        }
        catch( Exception ex )
        {
            HDLogger.error( ex );
        }
    }

    /**
     * Returns the port like defined in settings.
     * @return the {@code port} as number
     */
    public int getPort()
    {
        return port;
    }

    /**
     * @param host the host to set
     */
    public void setHost( String host )
    {
        this.host = host;
    }

    /**
     * Returns the host hostname like defined in settings.
     * @return the {@code host} or hostname.
     */
    public String getHost()
    {
        return host;
    }

    /**
     * @param protocol define if POP3 or IMAP should be used
     */
    public void setProtocol( String protocol )
    {
        if( "true".equals( protocol ) || "".equals( protocol ) )
        {
            protocol = EmailProtocol.IMAP.name();
        }
        else if( "false".equals( protocol ) )
        {
            protocol = EmailProtocol.POP3.name();
        }
        try
        {
            this.protocol = EmailProtocol.valueOf( protocol );
        }
        catch( Exception ex )
        {
            HDLogger.error( ex );
        }
    }

    /**
     * Returns the enum how emails should read.
     * @return the {@link EmailProtocol}
     */
    public EmailProtocol getProtocol()
    {
        return protocol;
    }

    /**
     * @param ssl the ssl to set
     */
    public void setSSL( boolean ssl )
    {
        this.ssl = ssl;
    }

    /**
     * Return "use SSL" if SMTP should be secured.
     * @return the {@code ssl} entry.
     */
    public boolean getSSL()
    {
        return ssl;
    }

    /**
     * @param createDomain the createDomain to set
     */
    public void setCreateDomain( boolean createDomain )
    {
        this.createDomain = createDomain;
    }

    /**
     * Return "Automatically generate domains" if true.
     * @return the {@code createDomain} value.
     */
    public boolean getCreateDomain()
    {
        return createDomain;
    }

    /**
     * @param newUser the newUser to set
     */
    public void setNewUser( boolean newUser )
    {
        this.newUser = newUser;
    }

    /**
     * Returns "Automatically generate users" if true.
     * @return the {@code newUser} value.
     */
    public boolean getNewUser()
    {
        return newUser;
    }

    /**
     * @param priority the priority to set
     */
    public void setPriority( int priority )
    {
        this.priority = priority;
    }

    /**
     * Returns the rank of a mail account.
     * @return the {@code priority}.
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * @param resID the resID to set
     */
    public void setResID( int resID )
    {
        this.resID = resID;
    }

    /**
     * Returns the users RessourceID.
     * @return the {@code resID}.
     */
    public int getResID()
    {
        return resID;
    }

    /**
     * @return the preventPlainAuth
     */
    public boolean getPreventPlainAuth()
    {
        return preventPlainAuth;
    }

    /**
     * @param preventPlainAuth flag to prevent plain authentication
     */
    public void setPreventPlainAuth( boolean preventPlainAuth )
    {
        this.preventPlainAuth = preventPlainAuth;
    }

    /**
     * @return the preventNtlmAuth
     */
    public boolean getPreventNtlmAuth()
    {
        return preventNtlmAuth;
    }

    /**
     * @param preventNtlmAuth flag to prevent NTLM authentication
     */
    public void setPreventNtlmAuth( boolean preventNtlmAuth )
    {
        this.preventNtlmAuth = preventNtlmAuth;
    }

    /**
     * Returns the GUID of a user who will get new tickets. This value is only used if no user can be linked from this email or it could not be determined.
     * This will only return the GUID if {@link #getNewUser()} returns false.
     * @return the GUID
     */
    public GUID getFallbackOwnerGUID()
    {
        return newUser ? null : fallbackOwnerGUID;
    }

    /**
     * Sets the GUID of a user who will get new tickets. This value is only used if no user can be linked from this email or it could not be determined.
     *
     * @param fallbackOwnerGUID the GUID
     */
    public void setFallbackOwnerGUID( GUID fallbackOwnerGUID )
    {
        this.fallbackOwnerGUID = fallbackOwnerGUID;
    }

    /**
     * Set only get email for existing tickets.
     * @param onlyAcceptEmailsForExistingTickets if only get email for existing tickets.
     */
    public void setOnlyAcceptEmailsForExistingTickets( boolean onlyAcceptEmailsForExistingTickets )
    {
        this.onlyAcceptEmailsForExistingTickets = onlyAcceptEmailsForExistingTickets;
    }

    @Override
    public boolean equals( Object o )
    {
        if( this == o )
        {
            return true;
        }
        if( o == null || getClass() != o.getClass() )
        {
            return false;
        }

        EmailAccount that = (EmailAccount)o;

        if( createDomain != that.createDomain )
        {
            return false;
        }
        if( newUser != that.newUser )
        {
            return false;
        }
        if( port != that.port )
        {
            return false;
        }
        if( priority != that.priority )
        {
            return false;
        }
        if( resID != that.resID )
        {
            return false;
        }
        if( ssl != that.ssl )
        {
            return false;
        }
        if( !Objects.equals( provider, that.provider ) )
        {
            return false;
        }
        if( !Objects.equals( refreshToken, that.refreshToken ) )
        {
            return false;
        }
        if( !Objects.equals( account, that.account ) )
        {
            return false;
        }
        if( !Objects.equals( category, that.category ) )
        {
            return false;
        }
        if( !Objects.equals( directory, that.directory ) )
        {
            return false;
        }
        if( !Objects.equals( errorMessage, that.errorMessage ) )
        {
            return false;
        }
        if( !Objects.equals( from, that.from ) )
        {
            return false;
        }
        if( !Objects.equals( fromName, that.fromName ) )
        {
            return false;
        }
        if( !Objects.equals( host, that.host ) )
        {
            return false;
        }
        if( !Objects.equals( noBundles, that.noBundles ) )
        {
            return false;
        }
        if( !Objects.equals( password, that.password ) )
        {
            return false;
        }
        if( protocol != that.protocol )
        {
            return false;
        }
        if( !Objects.equals( template, that.template ) )
        {
            return false;
        }
        if( preventPlainAuth != that.preventPlainAuth )
        {
            return false;
        }
        if( preventNtlmAuth != that.preventNtlmAuth )
        {
            return false;
        }
        if( !Objects.equals( fallbackOwnerGUID, that.fallbackOwnerGUID ) )
        {
            return false;
        }
        if( !Objects.equals( onlyAcceptEmailsForExistingTickets, that.onlyAcceptEmailsForExistingTickets ) )
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = Objects.hashCode( provider );
        result = 31 * result + Objects.hashCode( refreshToken );
        result = 31 * result + Objects.hashCode( account );
        result = 31 * result + ( password != null ? password.hashCode() : 0 );
        result = 31 * result + ( from != null ? from.hashCode() : 0 );
        result = 31 * result + ( fromName != null ? fromName.hashCode() : 0 );
        result = 31 * result + ( category != null ? category.hashCode() : 0 );
        result = 31 * result + ( noBundles != null ? noBundles.hashCode() : 0 );
        result = 31 * result + ( template != null ? template.hashCode() : 0 );
        result = 31 * result + ( errorMessage != null ? errorMessage.hashCode() : 0 );
        result = 31 * result + ( host != null ? host.hashCode() : 0 );
        result = 31 * result + port;
        result = 31 * result + ( protocol != null ? protocol.hashCode() : 0 );
        result = 31 * result + ( ssl ? 1 : 0 );
        result = 31 * result + ( createDomain ? 1 : 0 );
        result = 31 * result + ( newUser ? 1 : 0 );
        result = 31 * result + priority;
        result = 31 * result + ( directory != null ? directory.hashCode() : 0 );
        result = 31 * result + resID;
        result = 31 * result + ( preventPlainAuth ? 1 : 0 );
        result = 31 * result + ( preventNtlmAuth ? 1 : 0 );
        result = 31 * result + ( fallbackOwnerGUID != null ? fallbackOwnerGUID.hashCode() : 0 );
        result = 31 * result + ( onlyAcceptEmailsForExistingTickets ? 1 : 0 );
        return result;
    }

    /**
     * Returns the ID of the category. If only a category name is configured, the category is looked up or created on first call.
     * @return the category id
     */
    public Integer getCategoryId()
    {
        if( category != null && categoryId == -1 )
        {
            // looks like we have to build it the first time
            try
            {
                categoryId = CategoryManager.getInstance().findOrCreateCategory( category, true );
                category = null;
            }
            catch( SQLException e )
            {
                HDLogger.error( e );
            }
        }
        return categoryId;
    }

    /**
     * @param categoryId the category id
     */
    public void setCategoryId( Integer categoryId )
    {
        this.categoryId = categoryId;
        this.category = null;
    }

    /**
     * Returns a flag if only emails should be accepted which relates to a already existing ticket.
     * @return if only emails should be accepted which relates to a already existing ticket.
     */
    public boolean isOnlyAcceptEmailsForExistingTickets()
    {
        return onlyAcceptEmailsForExistingTickets;
    }

    /**
     * Returns the fixed e-mail address of the account.
     * @return the account's e-mail address
     */
    @Nullable
    public String getAccountEmailAddress()
    {
        return accountEmailAddress;
    }

    /**
     * @param accountEmailAddress fixed email of the account
     */
    public void setAccountEmailAddress( String accountEmailAddress )
    {
        this.accountEmailAddress = accountEmailAddress;
    }

    /**
     * Returns a display string for this account.
     * @return a String like account@host or account@provider
     */
    public String getDisplayString()
    {
        String oAuthProvider = getProvider();
        return getAccount() + "@" + ( oAuthProvider != null ? oAuthProvider : getHost() );
    }
}
