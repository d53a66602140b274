package com.inet.helpdesk.shared.communication;

import java.io.IOException;
import java.util.Map;

/**
 * The signed-in user of the desktop client.
 */
public interface CurrentUser
{
    /**
     * @return the signed-in user as the user response of the server, with "supporter" (whether he is one) and
     *         "resources" (the numeric ids of the resources he is member of)
     * @throws IOException if no user is signed in or his resources can not be read
     */
    Map<String, Object> getCurrentUser() throws IOException;
}
