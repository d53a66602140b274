package com.inet.helpdesk.config;

import java.util.HashMap;

/**
 * The device import settings by their name, stored as JSON under
 * {@link HDConfigKeys#DEVICE_IMPORT_CONFIGS}.
 */
public class DeviceImportConfigInfoMap extends HashMap<String, DeviceImportConfigInfo>
{
    private static final long serialVersionUID = 1L;
}
