package com.inet.helpdesk.shared.util;

/**
 * Small functions shared by the parts of the HelpDesk.
 */
public class UtilityFunctions
{
    private UtilityFunctions()
    {
    }

    /**
     * The name of a user as it is shown: first name and last name, or the login name when the user
     * has neither.
     * @param userName the login name, may be null
     * @param lastName the last name, may be null
     * @param firstName the first name, may be null
     * @return the name shown, "" if there is none
     */
    public static String getDisplayNameFor( String userName, String lastName, String firstName )
    {
        String name = ( ( firstName != null ? firstName.trim() : "" ) + " " + ( lastName != null ? lastName.trim() : "" ) ).trim();
        if( !name.isEmpty() )
        {
            return name;
        }
        return userName != null ? userName.trim() : "";
    }
}
