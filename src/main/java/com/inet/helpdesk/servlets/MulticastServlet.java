package com.inet.helpdesk.servlets;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.inet.helpdesk.config.HelpDeskInstanceName;
import com.inet.http.MDNSServletService;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;

import srv.KonnektorPort;

/**
 * The servlet the desktop clients find the server by in the local network (the host announces it by multicast DNS):
 * <code>GET /multicast</code> answers what a client needs to connect, as JSON: "name" the name of the server's
 * instance, "port" the port of the connector of the clients and "version" the version of the HelpDesk plug-in.
 */
public class MulticastServlet extends HttpServlet implements MDNSServletService
{
    private static final long serialVersionUID = 1L;

    /**
     * @return /multicast
     */
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/multicast";
    }

    /**
     * @return "_helpdesk._tcp"
     */
    @Override
    public String getServiceType()
    {
        return "_helpdesk._tcp";
    }

    /**
     * Writes the connection data of the server.
     */
    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put( "name", HelpDeskInstanceName.get() );
        data.put( "port", KonnektorPort.get() );
        ServerPluginDescription plugin = ServerPluginManager.getInstance().getPluginDescription( "helpdesk" );
        data.put( "version", plugin == null ? null : plugin.getVersion() );
        resp.setContentType( "application/json;charset=UTF-8" );
        resp.getWriter().write( new Json().toJson( data ) );
    }
}
