package com.inet.helpdesk;

/**
 * The anchor of the resources of the server under {@code com/inet/helpdesk}: the images of the
 * ticket views and groupings are found relative to this class, for example
 * {@code HelpDeskServer.class.getResource( "images/ticketview/opentickets.png" )}.
 */
public final class HelpDeskServer
{
    private HelpDeskServer()
    {
        // only the class is used, as the anchor of resources
    }
}
