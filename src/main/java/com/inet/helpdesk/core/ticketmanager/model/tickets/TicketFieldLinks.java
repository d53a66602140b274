package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The Links of the ticket as an {@link TicketField}
 */
public class TicketFieldLinks extends TicketField<Set<Integer>>
{

    /**
     * Creates a new instance of this field
     */
    public TicketFieldLinks()
    {
        // The shared default is an immutable empty set; copyValue hands out mutable copies so no
        // caller changes the default or another ticket's set.
        super("ticketlinks", Collections.emptySet());
    }


    /**
     * Returns the ticket the field value is read from for a slave ticket shown to an end user.
     * For this field it is the slave.
     *
     * @param master the MasterTicketVO
     * @param slave the SlaveVO
     * @return the Source for a SlaveTicket, the fieldvalue is read from
     */
    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        // Links are read from the slave itself, so each slave keeps its own links instead of its
        // master's.
        return slave;
    }


    /**
     * Returns the String representation for this field value
     *
     * @param fieldValue the field value
     * @return the comma separated ids or an empty string
     */
    @Override
    public String valueToString( Set<Integer> fieldValue )
    {
        // Expects a non-null set; an empty set yields an empty string, not null.
        if (fieldValue.isEmpty())
        {
            return "";
        }
        // Ids are joined without spaces in the set's iteration order, so {3, 7} gives "3,7" or
        // "7,3".
        return fieldValue.stream().map(id -> String.valueOf(id)).collect(Collectors.joining(","));
    }

    @Override
    public Set<Integer> copyValue( Set<Integer> value )
    {
        return new HashSet<>(value);
    }

    /**
     * Changes of this field create no {@link OperationNewReaStep}
     *
     * @param oldFieldValue         the old field value
     * @param newFieldValue         the new field vaule
     * @param additionalReaStepData additional REA step data
     * @param ticket                the ticket that was changed, filled new and old ticket
     * @return always null
     */
    @Override
    public OperationNewReaStep createStringFieldChangeReaStep( Set<Integer> oldFieldValue,
                                                               Set<Integer> newFieldValue,
                                                               MutableReaStepData additionalReaStepData,
                                                               OperationChangedTicket ticket )
    {
        return null;
    }

    /**
     * Returns the id that is used in the REA step table if this attribute is changed
     *
     * @return the id that is used in the REA step table if this attribute is changed
     */
    @Override
    public int getFieldChangeReaStepActionId()
    {
        return -35;
    }
}
