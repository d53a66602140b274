/*
 * Stand-in for the host framework's UserPersistence: where a BaseUserManager stores its accounts
 * and their binary data.
 */
package com.inet.usersandgroups.api.user.persistence;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Stores user accounts.
 */
public interface UserPersistence {

    /**
     * @param id the id
     * @return the stored account, null if there is none
     */
    UserAccount getUserAccount( GUID id );

    /**
     * @return the ids of all stored accounts
     */
    Iterator<GUID> getIteratorOverAllUserAccountIDs();

    /**
     * @param login a login
     * @return the ids of the accounts with that login (same source and login name)
     */
    List<GUID> getUserAccountIDs( LoginSettings login );

    /**
     * Stores a new account or the new state of an account.
     * @param account the account
     * @return the account as stored, with the values the storage gives it
     */
    UserAccount storeUserAccount( UserAccount account );

    /**
     * @param id the account to remove with its binary data
     */
    void deleteUserAccount( GUID id );

    /**
     * @param id the account
     * @param key the kind of data
     * @return the data, null if there is none
     */
    InputStream getBinaryData( GUID id, BinaryDataKey key );

    /**
     * @param id the account
     * @param key the kind of data
     * @param data the data
     */
    void storeBinaryData( GUID id, BinaryDataKey key, byte[] data );

    /**
     * @param id the account
     * @param key the kind of data
     */
    void deleteBinaryData( GUID id, BinaryDataKey key );

    /**
     * @param id the account
     * @return the kinds of binary data stored for the account
     */
    List<BinaryDataKey> getBinaryDataKeys( GUID id );

    /**
     * @param key the kind of data
     * @return the ids of the accounts with data of that kind
     */
    Iterator<GUID> getIteratorOverUserAccountIDs( BinaryDataKey key );

    /**
     * Sets what runs when the stored accounts were replaced as a whole, for example when the storage
     * became available; the user manager then rebuilds its search index. This base keeps no listener
     * because its accounts are never replaced.
     * @param listener the listener, null for none
     */
    default void setReloadListener( Runnable listener ) {
        // the accounts of this persistence are never replaced
    }
}
