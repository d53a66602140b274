package com.inet.helpdesk.core.data.valueprovider;

import java.util.Map;

import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;

/**
 * The categories as values of a field that holds a category id: the path of each active category (such as
 * "Hardware\Printer") by its id.
 */
public class CategoryByIDValueProvider implements ServerValuesConnector.ValueProvider<Integer, String>
{
    private final String fieldKey;

    /**
     * @param fieldKey the name of the field the values are for
     */
    public CategoryByIDValueProvider( String fieldKey )
    {
        this.fieldKey = fieldKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFieldKey()
    {
        return fieldKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<Integer, String> getValues()
    {
        return CategoryManager.getInstance().getAllPathNames( true );
    }
}
