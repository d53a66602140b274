package com.inet.helpdesk.servlets;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.inet.classloader.I18nMessages;
import com.inet.http.PluginServlet;
import com.inet.lib.json.Json;

/**
 * Gives the clients the texts of their user interface: <code>GET /dictionaries/&lt;language&gt;</code> (a language
 * tag such as "de"; without one the language of the request) answers the client texts of the HelpDesk in that
 * language as a JSON object of key to text, sorted by key; a text missing in the language comes from the default.
 */
public class DictionariesServlet extends HttpServlet implements PluginServlet
{
    private static final long         serialVersionUID = 1L;

    /** The client texts, the bundle the plug-in gives the web client too. */
    private static final I18nMessages MSG              = new I18nMessages( "com.inet.helpdesk.plugin.helpdeskconfig.i18n.LanguageResources", DictionariesServlet.class );

    /**
     * @return /dictionaries
     */
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/dictionaries";
    }

    /**
     * Writes the texts of the language the path names.
     */
    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        String path = req.getPathInfo();
        String language = path == null || path.length() <= 1 ? null : path.substring( 1 );
        Locale locale = language == null ? req.getLocale() : Locale.forLanguageTag( language );
        ResourceBundle bundle = MSG.getBundle( locale );
        Map<String, String> texts = new TreeMap<>();
        for( String key : bundle.keySet() )
        {
            texts.put( key, bundle.getString( key ) );
        }
        resp.setContentType( "application/json;charset=UTF-8" );
        resp.getWriter().write( new Json().toJson( texts ) );
    }
}
