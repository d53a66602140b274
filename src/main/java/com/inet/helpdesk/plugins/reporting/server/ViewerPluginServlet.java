package com.inet.helpdesk.plugins.reporting.server;

import com.inet.http.PluginServlet;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.PropertiesChecker;
import com.inet.report.cache.Cache;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The report viewer: "GET /report?report=&lt;name&gt;&amp;..." runs the named report with the request parameters as
 * its properties, after the registered {@link PropertiesChecker}s, and shows it as an HTML page.
 */
public class ViewerPluginServlet extends HttpServlet implements PluginServlet
{
    private static final long serialVersionUID = 1L;

    @Override
    public String getPathSpec()
    {
        return "/report";
    }

    /**
     * @return the attributes of the page's body element
     */
    protected String getBodyAttributes()
    {
        return "";
    }

    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        String report = req.getParameter( "report" );
        if( report == null || report.isEmpty() )
        {
            resp.sendError( HttpServletResponse.SC_BAD_REQUEST, HelpDeskPropertiesChecker.MSG.getMsg( "report.missingName" ) );
            return;
        }
        Properties properties = new Properties();
        for( Map.Entry<String, String[]> parameter : req.getParameterMap().entrySet() )
        {
            properties.setProperty( parameter.getKey(), parameter.getValue()[0] );
        }
        StringWriter table = new StringWriter();
        try
        {
            for( PropertiesChecker checker : ServerPluginManager.getInstance().get( PropertiesChecker.class ) )
            {
                checker.checkProperties( properties, req );
            }
            Cache.getEngine( report, properties ).exportHtml( table );
        }
        catch( AccessDeniedException e )
        {
            resp.sendError( HttpServletResponse.SC_FORBIDDEN, e.getMessage() );
            return;
        }
        catch( NoSuchFileException e )
        {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND, HelpDeskPropertiesChecker.MSG.getMsg( "report.notFound", report ) );
            return;
        }
        resp.setContentType( "text/html;charset=UTF-8" );
        // the engine accepts only names of letters, digits, '-', '.' and blanks, so the name needs no escaping
        resp.getWriter().write( "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + report + "</title></head><body"
                                + getBodyAttributes() + ">\n" + table + "</body></html>\n" );
    }
}
