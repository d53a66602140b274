package com.inet.helpdesk.core.data;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.shared.model.user.User;

/**
 * The users in the form of the old data model, for the parts of the HelpDesk that still use it.
 */
@InternalApi
public interface UserDataConnector
{
    /**
     * @param userID the numeric user id
     * @return the user, null if there is none
     */
    User getUserData( int userID );
}
