package com.inet.helpdesk.plugins.reporting.server;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks the report requests: only users with the permission for reports run reports, and the reports run on the
 * report data source of the HelpDesk database.
 */
public class HelpDeskPropertiesChecker implements PropertiesChecker
{
    /** The texts of the reporting part. */
    public static final I18nMessages MSG = new I18nMessages( "lang.ReportLang", HelpDeskPropertiesChecker.class );

    /** The name of the report data source of the HelpDesk database. */
    public static final String DATASOURCE_NAME = "HelpDesk";

    /**
     * {@inheritDoc}
     * @throws AccessDeniedException if the current user has no permission for reports
     */
    @Override
    public void checkProperties( Properties properties, HttpServletRequest request )
    {
        if( !SystemPermissionChecker.checkAccess( HdPermissions.REPORTS ) )
        {
            throw new AccessDeniedException( MSG.getMsg( "report.accessDenied" ) );
        }
        properties.setProperty( Engine.PROPERTY_DATASOURCE, DATASOURCE_NAME );
    }
}
