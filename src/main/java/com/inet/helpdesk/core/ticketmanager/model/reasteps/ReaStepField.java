/*
 * Describes a ReaStep field whose label comes from the localized key reafield.KEY.label and whose
 * value changes can be recorded as new ReaSteps. createFieldChangeReaStep builds a one-line
 * description through constructReaStepDescriptionForFieldChange, which relies on getLabel and
 * valueToString, then adds that description to the ticket operation as a step with empty text.
 */
package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.Field;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 
 * @see ReaStepVO
 */
@InternalApi
public abstract class ReaStepField<VALUE> extends Field<VALUE>
{

    public ReaStepField( String key )
    {
        this( key, null );
    }

    public ReaStepField( String key, final VALUE defaultValue )
    {
        super( key, defaultValue );
    }

    public ReaStepField( final SearchTag searchTag )
    {
        this( searchTag, null );
    }

    public ReaStepField( final SearchTag searchTag, final VALUE defaultValue )
    {
        super( searchTag, defaultValue );
    }

    /**
     * Localized key reafield.FIELDKEY.label
     */
    @Override
    public String getLabel()
    {
        return Tickets.MSG.getMsg( "reafield." + getKey() + ".label" );
    }

    protected String constructReaStepDescriptionForFieldChange( @Nullable VALUE oldValue, @Nullable VALUE newValue )
    {
        // A null old or new value is shown as an empty string, so valueToString is only ever
        // called with non-null values.
        String oldDesc = oldValue == null ? "" : valueToString( oldValue );
        String newDesc = newValue == null ? "" : valueToString( newValue );
        String desc = getLabel() + ": ";
        // old and new value share the remaining space of the 245 characters
        final int maxLength = ( 245 - desc.length() ) / 2;
        // Example: the label Status gives the prefix 'Status: ' of 8 characters, so maxLength is
        // (245 - 8) / 2 = 118, and a 200-character value is cut to 117 characters plus '...', 120
        // in all.
        if( oldDesc.length() > maxLength )
        {
            oldDesc = oldDesc.substring( 0, maxLength - 1 ) + "...";
        }
        if( newDesc.length() > maxLength )
        {
            newDesc = newDesc.substring( 0, maxLength - 1 ) + "...";
        }
        desc += oldDesc + " -> " + newDesc;
        return desc;
    }

    protected String valueToString( @Nonnull VALUE value )
    {
        return value.toString();
    }

    public OperationNewReaStep createFieldChangeReaStep( @Nullable VALUE oldValue,
                                                         @Nullable VALUE newValue,
                                                         final OperationChangedTicket operationForTicket )
    {
        MutableReaStepData desc = new MutableReaStepData();
        desc.put( ReaStepVO.FIELD_DESC, constructReaStepDescriptionForFieldChange( oldValue, newValue ) );
        // The description goes into the step data under FIELD_DESC; -22 is passed as the
        // dispatching ReaStep id of addReaStep, with empty text.
        return operationForTicket.addReaStep( -22, desc, MutableReaStepText.empty() );
    }

}
