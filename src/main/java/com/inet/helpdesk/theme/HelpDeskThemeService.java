package com.inet.helpdesk.theme;

import java.net.URL;

import com.inet.plugin.ServerPluginManager;
import com.inet.shared.plugins.theme.server.ThemeResource;

/**
 * The style sheets the HelpDesk gives the theme of the web client (the theme plug-in compiles them with the theme's
 * colours); without the theme plug-in the web client gets their compiled form, css/helpdeskremote.css and
 * css/helpdeskremote_sprites.css.
 */
public class HelpDeskThemeService
{
    private static final String[] STYLE_SHEETS = { "/com/inet/helpdesk/theme/less/helpdeskremote.less", "/com/inet/helpdesk/theme/less/helpdeskremote_sprites.less" };

    /**
     * Registers the HelpDesk's style sheets as theme resources of the web client ("remotegui").
     *
     * @param spm the plug-in manager
     * @throws IllegalStateException if a style sheet is missing
     */
    public static void registerResources( ServerPluginManager spm )
    {
        for( String path : STYLE_SHEETS )
        {
            URL url = HelpDeskThemeService.class.getResource( path );
            if( url == null )
            {
                throw new IllegalStateException( "The style sheet " + path + " is missing" );
            }
            spm.register( ThemeResource.class, new ThemeResource( "remotegui", url ) );
        }
    }
}
