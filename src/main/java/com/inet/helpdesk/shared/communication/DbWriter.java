package com.inet.helpdesk.shared.communication;

import java.io.IOException;

import com.inet.helpdesk.shared.model.user.UserDataSet;

/**
 * Writes the data the desktop client changes: the data of users, the labels of the dialogs and their settings.
 */
public interface DbWriter
{
    /**
     * Writes the data of a user: a new user (id -1) is created if the licence allows one more, an existing one is
     * changed; the master account and guest or temporary users are left as they are.
     *
     * @param data the data of the user
     * @param computerName the name of the client's computer
     * @param sessionId the id of the client's session
     * @return the data of the user as stored
     * @throws IOException if the user does not exist or the licence allows no more users
     */
    UserDataSet writeUserData( UserDataSet data, String computerName, Integer sessionId ) throws IOException;

    /**
     * Sets a field of several users to one value.
     *
     * @param field the old database key of the user field (the tblUser column, for example "Abteilung")
     * @param value the value as text
     * @param usersToChange the numeric ids of the users
     * @param sessionId the id of the client's session
     * @throws IOException if the value does not fit the field
     */
    void changeUsersData( String field, String value, int[] usersToChange, Integer sessionId ) throws IOException;

    /**
     * Deactivates users.
     *
     * @param usersToDeactivate the numeric ids of the users
     * @param sessionId the id of the client's session
     * @return the ids of the users deactivated
     * @throws IOException if they can not be deactivated
     */
    int[] deactivateUsers( int[] usersToDeactivate, Integer sessionId ) throws IOException;

    /**
     * Sets the text of a label in a language.
     *
     * @param labelKey the id of the label (the SetID of its setting)
     * @param text the text
     * @param languageKey the language
     * @throws IOException if the text can not be stored
     */
    void updateLabelSettings( int labelKey, String text, String languageKey ) throws IOException;

    /**
     * Tells the server that a setting of the dialogs has changed, so that it reads it again.
     *
     * @param labelKey the id of the setting (its SetID)
     * @throws IOException if the setting can not be read
     */
    void updateSetting( int labelKey ) throws IOException;
}
