package com.inet.helpdesk.core.ticketmanager.model.operation;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wrapper for a to be changed Ticket. Only used during an update of a Ticket.
 */
public interface OperationChangedTicket
{

    void remove( OperationNewReaStep newReaStep );

    int getTicketId();

    @Nonnull
    TicketOperationModel getParentModel();

    <X> X getAttributeValue( TicketAttribute<X> attribute );

    <X> X getFieldValue( TicketField<X> ticketField );

    /**
     * If this ticket is only to be created with the following operation, it has to be 'new'.<br>
     * If an operation needed to have changes on a ticket but the ticket is not contained in the model a new one is
     * created and added to the model.<br>
     * This may end up in an operation that creates a new ticket. If not, and this ticket is added to the model later,
     * the process that calls {@link TicketOperationModel#completeOperation(TicketOperation)} needs to remove the new
     * flag since the ticket already exists.
     * 
     * @return if this operation is for a new ticket
     */
    boolean isNew();

    /**
     * @return in case this change is not used for creating a new Ticket, the Optional CollectedTicketVO of the Ticket
     *         before all changes from this operation are applied.<br>
     *         It is not affected by changes to other operations in the model and in that sense might be superfluous.
     */
    Optional<TicketVO> getOldTicket();

    List<OperationAfterWriteAction> getAfterWriteOperations();

    OperationChangedReaStep changeReaStep( int evalReaStepId, MutableReaStepText textChange );

    OperationChangedReaStep changeReaStep( int evalReaStepId );

    List<OperationChangedReaStep> getChangedReaSteps();

    OperationNewReaStep addReaStep( @Nonnull MutableReaStepAttributes attributes,
                                    @Nonnull MutableReaStepData fields,
                                    @Nullable MutableReaStepText text );

    OperationNewReaStep addReaStep( int dispatchingReaStepId,
                             @Nonnull MutableReaStepData fields,
                             @Nullable MutableReaStepText text );

    List<OperationNewReaStep> getAddedReaSteps();

    MutableTicketAttributes getNewTicketAttributes();

    MutableTicketData getNewTicketData();

    /**
     * Creates (possibly empty) ReaSteps for the given new field values that contain a copy of the fields and the old
     * field values that are
     * enough data for a human readable description to be constructed when the ReaSteps are written to the db.<br>
     * 
     * @param newFieldValues must not be empty and should contain only(!) fields that are really changed (or else empty
     *            ReaSteps WILL be created).
     */
    void createFieldChangeReaStepsIfNeeded( final MutableReaStepData newFieldValues );

    /**
     * The ticket that results from not-yet-written operations (if any).
     * 
     * @return the ticket that results from the given operation model.<br>
     *         If there are no changes to an existing ticket, the old ticket is returned.
     */
    default TicketVO createIntermediateTicketVO()
    {
        // A new ticket has no old state, so only the pending attributes and data make up the
        // result.
        if( isNew() )
        {
            return TicketVOSingle.create( getTicketId(), getNewTicketAttributes(), getNewTicketData() );
        }

        // Only reached for existing tickets, which must carry their old state; an empty Optional
        // makes get() throw NoSuchElementException.
        TicketVO oldTicket = getOldTicket().get();
        // With nothing pending, the old ticket instance itself is returned, not a copy.
        if( getNewTicketAttributes().isEmpty() && getNewTicketData().isEmpty() )
        {
            return oldTicket;
        }
        // Old values are copied first and the pending ones are put over them, so pending values
        // win. Example: old priority 3 and pending priority 5 give 5; fields without a pending
        // change keep their old value.
        MutableTicketData newFields = new MutableTicketData();
        oldTicket.getIncludedFields().stream().forEach( field -> newFields.put( field, oldTicket.getValue( field ) ) );
        newFields.putAll( getNewTicketData() );
        MutableTicketAttributes attributes = new MutableTicketAttributes();
        oldTicket.getIncludedAttributes().stream()
                 .forEach( att -> attributes.put( att, oldTicket.getAttribute( att ) ) );
        attributes.putAll( getNewTicketAttributes() );
        return TicketVOSingle.create( getTicketId(), attributes, newFields );
    }

    /**
     * This method is only for creating the "initial ticket email" hook. It is very specific with respect to the current
     * implementation (the hook), and should not be used elsewhere.
     */
    default ReaStepTextVO createIntermediateInitialReaStepTextVO()
    {
        // The initial step id must be set as an attribute before this is called; without it the
        // call fails with IllegalStateException.
        Integer initialReaStepId = getAttributeValue( Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID );
        if( initialReaStepId == null )
        {
            throw new IllegalStateException( "Cannot call this method before adding the initial reaStep with text!" );
        }
        ReaStepTextVO initialVO;
        if( isNew() )
        {
            List<OperationNewReaStep> added = getAddedReaSteps();

            // For a new ticket the initial step must be the first added step and must have its
            // text set; a mismatching id throws.
            OperationNewReaStep initReaStep = added.get( 0 );
            if( initialReaStepId != initReaStep.getReaStepId() )
            {
                throw new IllegalStateException( "initial reaId is wrong: " + initialReaStepId + " vs "
                    + initReaStep.getReaStepId() );
            }
            initialVO = initReaStep.getText().toVO();
        }
        else
        {
            // For an existing ticket a pending text change of the initial step takes precedence;
            // without one, the stored text is read with the system reader.
            Optional<OperationChangedReaStep> initialChanged = getChangedReaSteps().stream()
                                                                                   .filter( ocrs -> ocrs.getReaStepId() == initialReaStepId )
                                                                                   .findFirst();
            if( initialChanged.isPresent() && initialChanged.get().getText() != null )
            {
                initialVO = initialChanged.get().getText().toVO();
            }
            else
            {
                initialVO = TicketManager.getReaderForSystem().getReaStepText( initialReaStepId );
            }
        }
        return initialVO;
    }

}
