/*
 * Stand-in for the host framework's default user storage: accounts and binary data held in memory,
 * used by the user manager when no plug-in supplies one.
 */
package com.inet.usersandgroups.api.user.persistence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Keeps user accounts in memory.
 */
public class MemoryUserPersistence implements UserPersistence {

    private final Map<GUID, UserAccount>                 accounts = new ConcurrentHashMap<>();

    private final Map<GUID, Map<BinaryDataKey, byte[]>> binary   = new ConcurrentHashMap<>();

    @Override
    public UserAccount getUserAccount( GUID id ) {
        return accounts.get( id );
    }

    @Override
    public Iterator<GUID> getIteratorOverAllUserAccountIDs() {
        return new ArrayList<>( accounts.keySet() ).iterator();
    }

    @Override
    public List<GUID> getUserAccountIDs( LoginSettings login ) {
        List<GUID> ids = new ArrayList<>();
        for( UserAccount account : accounts.values() ) {
            if( account.getLoginSettings().contains( login ) ) {
                ids.add( account.getID() );
            }
        }
        return ids;
    }

    @Override
    public UserAccount storeUserAccount( UserAccount account ) {
        accounts.put( account.getID(), account );
        return account;
    }

    @Override
    public void deleteUserAccount( GUID id ) {
        accounts.remove( id );
        binary.remove( id );
    }

    @Override
    public InputStream getBinaryData( GUID id, BinaryDataKey key ) {
        byte[] data = binary.getOrDefault( id, Map.of() ).get( key );
        return data == null ? null : new ByteArrayInputStream( data );
    }

    @Override
    public void storeBinaryData( GUID id, BinaryDataKey key, byte[] data ) {
        binary.computeIfAbsent( id, k -> new ConcurrentHashMap<>() ).put( key, data );
    }

    @Override
    public void deleteBinaryData( GUID id, BinaryDataKey key ) {
        Map<BinaryDataKey, byte[]> data = binary.get( id );
        if( data != null ) {
            data.remove( key );
        }
    }

    @Override
    public List<BinaryDataKey> getBinaryDataKeys( GUID id ) {
        return new ArrayList<>( binary.getOrDefault( id, Map.of() ).keySet() );
    }

    @Override
    public Iterator<GUID> getIteratorOverUserAccountIDs( BinaryDataKey key ) {
        List<GUID> ids = new ArrayList<>();
        binary.forEach( ( id, data ) -> {
            if( data.containsKey( key ) ) {
                ids.add( id );
            }
        } );
        return ids.iterator();
    }
}
