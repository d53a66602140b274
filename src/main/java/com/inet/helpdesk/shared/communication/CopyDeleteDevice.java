package com.inet.helpdesk.shared.communication;

import java.util.List;

/**
 * Copies and deletes devices (assets of the inventory) for the desktop client.
 */
public interface CopyDeleteDevice
{
    /**
     * Creates a device with the values of another, but for the values only an import writes.
     *
     * @param deviceId the id of the device
     * @return the id of the new device
     * @throws IllegalArgumentException if there is no such device
     */
    String copyDevice( String deviceId );

    /**
     * Deletes devices with their values.
     *
     * @param deviceIds the ids of the devices
     * @throws IllegalArgumentException if one of them does not exist; the ones before it are deleted
     */
    void deleteDevices( List<String> deviceIds );
}
