package com.inet.helpdesk.plugins.reporting.server;

/**
 * Prints a report: "GET /print?report=&lt;name&gt;&amp;..." gives the page of the report viewer that opens the
 * browser's print dialog when it is loaded.
 */
public class PrintServlet extends ViewerPluginServlet
{
    private static final long serialVersionUID = 1L;

    @Override
    public String getPathSpec()
    {
        return "/print";
    }

    @Override
    protected String getBodyAttributes()
    {
        return " onload=\"window.print()\"";
    }
}
