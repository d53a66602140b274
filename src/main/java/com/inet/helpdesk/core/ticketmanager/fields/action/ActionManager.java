package com.inet.helpdesk.core.ticketmanager.fields.action;

import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;

import java.net.URL;

/**
 * The actions, stored in tblAktionen.
 */
public class ActionManager extends GenericFieldsManager<ActionVO>
{
    private static final ActionManager MANAGER = new ActionManager();

    private ActionManager()
    {
        super( ActionVO.class, "tblAktionen" );
    }

    /**
     * @return the instance
     */
    public static ActionManager getInstance()
    {
        return MANAGER;
    }

    /**
     * Actions have no icons of their own.
     */
    @Override
    public URL getIcon( int id, int size )
    {
        return null;
    }
}
