package com.inet.helpdesk.plugins.reporting.server;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.report.formula.UserDefinedFunction;

/**
 * Connects report formulas to the values of the HelpDesk: the names of the ids stored in the tickets.
 */
public class HelpDeskConnector implements UserDefinedFunction
{
    /**
     * Formula: GetStatusName(statusId)
     * @param statusId the id of a status
     * @return its name, an empty string for an unknown id
     */
    public String getStatusName( int statusId )
    {
        return nameOf( StatusManager.getInstance().get( statusId ) );
    }

    /**
     * Formula: GetPriorityName(priorityId)
     * @param priorityId the id of a priority
     * @return its name, an empty string for an unknown id
     */
    public String getPriorityName( int priorityId )
    {
        return nameOf( PriorityManager.getInstance().get( priorityId ) );
    }

    /**
     * Formula: GetCategoryPath(categoryId)
     * @param categoryId the id of a category
     * @return its path with the names of its parents, for example "Hardware\Printer"; an empty string for an unknown
     *         id
     */
    public String getCategoryPath( int categoryId )
    {
        CategoryVO category = CategoryManager.getInstance().get( categoryId );
        return category == null ? "" : category.getPath();
    }

    private static String nameOf( FieldVO vo )
    {
        return vo == null ? "" : vo.getDisplayValue();
    }
}
