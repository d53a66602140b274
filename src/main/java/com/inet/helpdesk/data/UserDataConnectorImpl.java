package com.inet.helpdesk.data;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.usersandgroups.api.user.UserManager;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * The users in the form of the old data model, converted from the accounts of the user manager. The
 * texts of the user data (for example the messages of the licence check) are in the bundle beside
 * this class.
 */
public class UserDataConnectorImpl implements UserDataConnector
{
    private final ConnectionFactory connectionFactory;

    /**
     * @param connectionFactory the connections to the HelpDesk database
     */
    public UserDataConnectorImpl( ConnectionFactory connectionFactory )
    {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Prepares the user search of the clients once the database is there: the user manager that the registered
     * factory creates is made now, with the search index over its users, rather than at the first search of a client.
     */
    public void initUserSearchController()
    {
        HDLogger.debug( "User search index: " + UserManager.getInstance().getSearchEngine() );
    }

    @Override
    public User getUserData( int userID )
    {
        return UserModelConverter.convertUserAccount( HDUsersAndGroups.getUserAccount( userID ) );
    }

    /**
     * Checks that a text is one mail address that mails can be sent to.
     *
     * @param address the address
     * @throws AddressException if it is not
     */
    public static void checkEmailReceivers( String address ) throws AddressException
    {
        InternetAddress[] parsed = InternetAddress.parse( address, true );
        if( parsed.length != 1 )
        {
            throw new AddressException( "Not a single mail address", address );
        }
        parsed[0].validate();
    }
}
