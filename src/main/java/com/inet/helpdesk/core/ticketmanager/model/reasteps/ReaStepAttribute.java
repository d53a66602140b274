package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.annotations.InternalApi;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.Field;

/**
 * Probably not needed because any information that seems to qualify as ReaStepAttribute could just as well be a
 * ReaField.<br>
 * This is here to show you the option to spread information about a ReaStep into distributed locations. Use with
 * caution (you need to share this in 2 tables, it only serves marginal additional benefits, it might introduce
 * confusion as to where to find certain information...)
 */
@InternalApi
public abstract class ReaStepAttribute<VALUE> extends Field<VALUE>
{

    /**
     * Without a default value the attribute's default is null.
     */
    public ReaStepAttribute( String key )
    {
        this( key, null );
    }

    public ReaStepAttribute( String key, final VALUE defaultValue )
    {
        super( key, defaultValue );
    }

    public ReaStepAttribute( final SearchTag searchTag )
    {
        this( searchTag, null );
    }

    public ReaStepAttribute( final SearchTag searchTag, final VALUE defaultValue )
    {
        super( searchTag, defaultValue );
    }

    /**
     * Every subclass gets this fixed placeholder label unless it overrides the method, unlike
     * ReaStepField, which looks up a localized label.
     */
    @Override
    public String getLabel()
    {
        return "<no label>";
    }

}
