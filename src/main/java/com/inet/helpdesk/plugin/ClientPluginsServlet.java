package com.inet.helpdesk.plugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.inet.http.PluginServlet;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;

/**
 * Lists the entries of the server plug-ins into the clients: <code>GET /clientplugins</code> answers a JSON array
 * with the plug-in id, the display name and the path of each registered {@link PluginEntryPoint} whose plug-in is
 * loaded, in the order they were registered.
 */
public class ClientPluginsServlet extends HttpServlet implements PluginServlet
{
    private static final long serialVersionUID = 1L;

    /**
     * @return /clientplugins
     */
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/clientplugins";
    }

    /**
     * Writes the list of the entries.
     */
    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        List<Map<String, String>> entries = new ArrayList<>();
        for( PluginEntryPoint entryPoint : spm.get( PluginEntryPoint.class ) )
        {
            if( spm.isPluginLoaded( entryPoint.getPluginId() ) )
            {
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put( "pluginId", entryPoint.getPluginId() );
                entry.put( "displayName", entryPoint.getDisplayName() );
                entry.put( "path", entryPoint.getPath() );
                entries.add( entry );
            }
        }
        resp.setContentType( "application/json;charset=UTF-8" );
        resp.getWriter().write( new Json().toJson( entries ) );
    }
}
