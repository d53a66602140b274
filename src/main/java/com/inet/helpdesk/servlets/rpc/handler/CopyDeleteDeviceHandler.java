/*
 * Lets supporters copy and delete inventory devices named by GUID strings. A copy is a new asset
 * holding every field of the source that is not an import field and has a value, and its new GUID
 * comes back as a string. Deletion goes id by id, so a failure on one id stops the loop with the
 * earlier devices already deleted.
 */
package com.inet.helpdesk.servlets.rpc.handler;

import java.util.List;

import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.shared.communication.CopyDeleteDevice;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Answers the desktop client's calls of {@link CopyDeleteDevice} for supporters, through the {@link AssetManager}.
 */
public class CopyDeleteDeviceHandler extends SignedInPacketHandler implements CopyDeleteDevice
{
    @Override
    public Class<?> getRemoteInterface()
    {
        return CopyDeleteDevice.class;
    }

    /**
     * @return whether the user is a supporter
     */
    @Override
    protected boolean isAllowed( UserAccount account )
    {
        return HDUsersAndGroups.isSupporter( account );
    }

    @Override
    public String copyDevice( String deviceId )
    {
        AssetData device = AssetManager.getInstance().getAsset( GUID.valueOf( deviceId ) );
        if( device == null )
        {
            // An unknown id is reported as a bad argument rather than giving a null result.
            throw new IllegalArgumentException( "There is no device " + deviceId );
        }
        MutableAssetData copy = new MutableAssetData();
        for( AssetField<?> field : AssetFields.getFields() )
        {
            // Fields that AssetFields marks as import fields stay out of the copy.
            if( !AssetFields.isImportField( field ) )
            {
                put( copy, field, device );
            }
        }
        // The new asset's GUID is returned as text, the same form copyDevice takes.
        return AssetManager.getInstance().createAsset( copy, List.of(), false ).toString();
    }

    /**
     * The type parameter binds T so getValue and put agree on the value type, which the wildcard
     * AssetField<?> in the loop could not express.
     */
    private static <T> void put( MutableAssetData copy, AssetField<T> field, AssetData device )
    {
        T value = device.getValue( field );
        // Unset fields stay absent in the copy instead of being stored as null.
        if( value != null )
        {
            copy.put( field, value );
        }
    }

    @Override
    public void deleteDevices( List<String> deviceIds )
    {
        for( String id : deviceIds )
        {
            AssetManager.getInstance().deleteAsset( GUID.valueOf( id ) );
        }
    }
}
