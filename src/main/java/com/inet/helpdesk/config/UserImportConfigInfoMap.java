package com.inet.helpdesk.config;

import java.util.HashMap;

/**
 * The user import settings by their name, stored as JSON under
 * {@link HDConfigKeys#USER_IMPORT_CONFIGS}.
 */
public class UserImportConfigInfoMap extends HashMap<String, UserImportConfigInfo>
{
    private static final long serialVersionUID = 1L;
}
