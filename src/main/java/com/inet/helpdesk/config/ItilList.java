package com.inet.helpdesk.config;

import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;

/**
 * A list of ITIL types, read from and written as a JSON array.
 */
public class ItilList extends ConfigList<ItilVO>
{
    private static final long serialVersionUID = 1L;
}
