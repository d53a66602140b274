package com.inet.helpdesk.core.data;

import com.inet.helpdesk.shared.model.general.ContextType;

/**
 * Gives the values and display settings of the ticket fields.
 */
public interface ServerValuesConnector
{
    /**
     * @param context for whom the names are: supporters always see them, end users as the settings say
     * @return whether the name of the supporter of a step may be shown
     * @throws ServerDataException if the setting can not be read
     */
    boolean isSupporterNameDisplayable( ContextType context ) throws ServerDataException;
}
