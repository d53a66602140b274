package com.inet.helpdesk.plugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The filter of the requests to the server: a request that does not name the character encoding of its body is read
 * as UTF-8, the encoding of the HelpDesk clients, instead of ISO-8859-1.
 */
public class HelpDeskRequestFilter implements Filter
{
    @Override
    public void init( FilterConfig filterConfig )
    {
        // nothing to set up
    }

    @Override
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException
    {
        if( request.getCharacterEncoding() == null )
        {
            request.setCharacterEncoding( StandardCharsets.UTF_8.name() );
        }
        chain.doFilter( request, response );
    }

    @Override
    public void destroy()
    {
        // nothing to release
    }
}
