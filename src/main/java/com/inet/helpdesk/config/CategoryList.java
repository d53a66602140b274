package com.inet.helpdesk.config;

import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;

/**
 * A list of categories, read from and written as a JSON array.
 */
public class CategoryList extends ConfigList<CategoryVO>
{
    private static final long serialVersionUID = 1L;
}
