package com.inet.helpdesk.core.data;

import java.util.List;

/**
 * Told when a device import has archived the devices that its source does not list any more. It is
 * registered in the ServerPluginManager.
 */
public interface ImportedDeviceDeletionListener
{
    /**
     * Called after the devices were archived.
     * @param deviceIds the numeric ids of the archived devices
     */
    void devicesDeleted( List<Integer> deviceIds );
}
