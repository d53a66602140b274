package com.inet.helpdesk.config.autotext.handler;

import com.inet.lib.util.IOFunctions;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns the icon of the auto texts as "data:" URL, for the list and the edit mask of the configuration page.
 */
public class AutoTextIcon extends ServiceMethod<Void, String>
{
    /** The icon of the auto texts, also the icon of the configuration page. */
    static final String ICON = "/com/inet/helpdesk/config/autotext/images/autotext_48.png";

    @Override
    public String getMethodName()
    {
        return "autotext.autotexticon";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public String invoke( HttpServletRequest req, HttpServletResponse resp, Void payload ) throws IOException
    {
        try( InputStream in = AutoTextIcon.class.getResourceAsStream( ICON ) )
        {
            if( in == null )
            {
                throw new IOException( "Missing resource " + ICON );
            }
            return "data:image/png;base64," + Base64.getEncoder().encodeToString( IOFunctions.readBytes( in ) );
        }
    }
}
