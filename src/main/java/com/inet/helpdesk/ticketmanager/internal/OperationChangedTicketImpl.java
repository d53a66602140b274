/*
 * Collects the pending changes of one ticket within an operation. New attribute and field values
 * go into two maps, added steps get ids from the id generator, changes to existing steps are keyed
 * by step id, and after-write actions are queued. The getAttributeValue and getFieldValue reads
 * merge pending values over the stored ticket, with a pending value taking precedence. Extensions
 * reach other tickets of the same operation through the parent model. A null stored ticket marks a
 * ticket the operation creates.
 */
package com.inet.helpdesk.ticketmanager.internal;

import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor.IDGeneratorBackdoor;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationAfterWriteAction;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The change of one ticket by an operation: the new values of its attributes and fields, the steps it gets and the
 * changes of its existing steps. Nothing is written until the operation completes.
 */
public class OperationChangedTicketImpl implements OperationChangedTicket
{
    /**
     * Shared by every ticket change of the operation; extensions reach sibling tickets through it,
     * as unbundling does for slaves.
     */
    private final TicketOperationModel                  parent;

    private final int                                   ticketId;

    /**
     * Null for a ticket being created; isNew, the value reads and
     * createFieldChangeReaStepsIfNeeded branch on it.
     */
    private final TicketVO                              oldTicket;

    /**
     * An id is drawn on each addReaStep call, including for a step that is later removed again.
     */
    private final IDGeneratorBackdoor                   idGenerator;

    private final MutableTicketAttributes               newAttributes      = new MutableTicketAttributes();

    private final MutableTicketData                     newData            = new MutableTicketData();

    private final List<OperationNewReaStep>             addedSteps         = new ArrayList<>();

    /**
     * Holds one entry per step id, kept in the order the steps were first changed.
     */
    private final Map<Integer, OperationChangedReaStep> changedSteps       = new LinkedHashMap<>();

    /**
     * Returned directly by getAfterWriteOperations, so callers add their actions to this list
     * itself.
     */
    private final List<OperationAfterWriteAction>       afterWriteActions  = new ArrayList<>();

    /**
     * @param parent the model of the operation
     * @param ticketId the ticket id
     * @param oldTicket the stored ticket, null for a ticket the operation creates
     * @param idGenerator the generator of the ids of new steps
     */
    OperationChangedTicketImpl( TicketOperationModel parent, int ticketId, @Nullable TicketVO oldTicket, IDGeneratorBackdoor idGenerator )
    {
        this.parent = parent;
        this.ticketId = ticketId;
        this.oldTicket = oldTicket;
        this.idGenerator = idGenerator;
    }

    @Override
    public void remove( OperationNewReaStep newReaStep )
    {
        // OperationNewReaStepImpl does not override equals, so removal matches the same object; a
        // step not in the list is ignored.
        addedSteps.remove( newReaStep );
    }

    @Override
    public int getTicketId()
    {
        return ticketId;
    }

    @Override
    public TicketOperationModel getParentModel()
    {
        return parent;
    }

    @Override
    public <X> X getAttributeValue( TicketAttribute<X> attribute )
    {
        // A key that is present wins even with a null value. For example, a pending null close
        // date reads as null although the stored ticket has a close date.
        if( newAttributes.containsKey( attribute ) || oldTicket == null )
        {
            return newAttributes.get( attribute );
        }
        return oldTicket.getAttribute( attribute );
    }

    @Override
    public <X> X getFieldValue( TicketField<X> ticketField )
    {
        // Same precedence as for attributes: a pending value, including null, hides the stored
        // value.
        if( newData.containsKey( ticketField ) || oldTicket == null )
        {
            return newData.get( ticketField );
        }
        return oldTicket.getValue( ticketField );
    }

    @Override
    public boolean isNew()
    {
        return oldTicket == null;
    }

    @Override
    public Optional<TicketVO> getOldTicket()
    {
        return Optional.ofNullable( oldTicket );
    }

    @Override
    public List<OperationAfterWriteAction> getAfterWriteOperations()
    {
        return afterWriteActions;
    }

    @Override
    public OperationChangedReaStep changeReaStep( int evalReaStepId, MutableReaStepText textChange )
    {
        // The text is set after the lookup, so it replaces any text an earlier call gave this
        // step.
        OperationChangedReaStep change = changeReaStep( evalReaStepId );
        change.setText( textChange );
        return change;
    }

    @Override
    public OperationChangedReaStep changeReaStep( int evalReaStepId )
    {
        // Repeated calls for the same id return the same change object, so field and text changes
        // accumulate on it.
        return changedSteps.computeIfAbsent( Integer.valueOf( evalReaStepId ), id -> new OperationChangedReaStepImpl( id.intValue(), null ) );
    }

    @Override
    public List<OperationChangedReaStep> getChangedReaSteps()
    {
        // A copy is returned, so changes to the returned list do not alter the recorded changes.
        return new ArrayList<>( changedSteps.values() );
    }

    @Override
    public OperationNewReaStep addReaStep( @Nonnull MutableReaStepAttributes attributes, @Nonnull MutableReaStepData fields, @Nullable MutableReaStepText text )
    {
        // A null text becomes an empty text, because the step's constructor requires a non-null
        // text.
        OperationNewReaStep step = new OperationNewReaStepImpl( idGenerator.generateNewReaStepID(), attributes, fields, text == null ? MutableReaStepText.empty() : text );
        addedSteps.add( step );
        return step;
    }

    /**
     * Adds a step of the current user with the given action, filed under this ticket.
     */
    @Override
    public OperationNewReaStep addReaStep( int actionId, @Nonnull MutableReaStepData fields, @Nullable MutableReaStepText text )
    {
        MutableReaStepAttributes attributes = new MutableReaStepAttributes();
        attributes.put( ReaStepVO.ATTRIBUTE_ACTION_ID, Integer.valueOf( actionId ) );
        // The step is filed under this ticket both as its current and as its original ticket.
        attributes.put( ReaStepVO.ATTRIBUTE_BUN_ID, Integer.valueOf( ticketId ) );
        attributes.put( ReaStepVO.ATTRIBUTE_ORG_BUN_ID, Integer.valueOf( ticketId ) );
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        // Without a current user, the step has no user id and no display name is added.
        attributes.put( ReaStepVO.ATTRIBUTE_USER_ID, user == null ? null : user.getID() );
        // A display name that the caller already put into the fields is kept; otherwise the given
        // fields object is modified here.
        if( user != null && !fields.containsField( ReaStepVO.FIELD_USER_DISPLAY_NAME ) )
        {
            fields.put( ReaStepVO.FIELD_USER_DISPLAY_NAME, user.getDisplayName() );
        }
        return addReaStep( attributes, fields, text );
    }

    @Override
    public List<OperationNewReaStep> getAddedReaSteps()
    {
        // A copy, so callers cannot add or remove steps through the returned list.
        return new ArrayList<>( addedSteps );
    }

    @Override
    public MutableTicketAttributes getNewTicketAttributes()
    {
        return newAttributes;
    }

    @Override
    public MutableTicketData getNewTicketData()
    {
        return newData;
    }

    /**
     * Adds a step for each ticket field whose new value differs from the stored one, with the change as its description
     * and the given step values.
     */
    @Override
    public void createFieldChangeReaStepsIfNeeded( MutableReaStepData newFieldValues )
    {
        // A created ticket has no stored values to compare, so it gets no change steps.
        if( oldTicket == null )
        {
            return;
        }
        // Only fields set in this operation are compared; untouched fields never produce a step.
        for( TicketField<Object> field : newData.getIncludedFields() )
        {
            Object oldValue = oldTicket.getValue( field );
            Object newValue = newData.get( field );
            // For example, stored priority 2 and new priority 3 lead to a call with both values,
            // while a new value of 2 leads to none; two nulls count as equal.
            if( !Objects.equals( oldValue, newValue ) )
            {
                field.createStringFieldChangeReaStep( oldValue, newValue, newFieldValues.copy(), this );
            }
        }
    }
}
