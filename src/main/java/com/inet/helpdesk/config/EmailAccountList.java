package com.inet.helpdesk.config;

/**
 * Set of email accounts.
 */
public class EmailAccountList extends ConfigList<EmailAccount>
{

    /**
     * Parses a list of email accounts from its string form.
     * @param str the string value
     * @return the parsed list
     */
    public static EmailAccountList valueOf( String str )
    {
        return valueOf( str, EmailAccountList.class );
    }

    /**
     * Returns the configuration object of a specific email account but match on the account name.
     * @param account the complete account name.
     * @return the config or {@code null} if the search has no result.
     * @deprecated use {@link #getById(String)} instead
     */
    @Deprecated
    public EmailAccount get( String account )
    {
        for( EmailAccount emailAccount : this )
        {
            if( emailAccount != null && account.equals( emailAccount.getAccount() ) )
                return emailAccount;
        }
        return null;
    }

    /**
     * Returns the configuration object of a specific email account
     * @param id the id of the account
     * @return the config or {@code null} if the search has no result.
     */
    public EmailAccount getById( String id )
    {
        for( EmailAccount emailAccount : this )
        {
            if( emailAccount != null && id.equals( emailAccount.getID() ) )
                return emailAccount;
        }
        return null;
    }
}
