package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.shared.model.Status;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.Field;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The value object (VO) for our tickets. Use {@link #getSubject()} for access
 * to ticket attributes. <br>
 * May contain custom attributes.
 */
public abstract class TicketVO
{

    /**
     * Get a field or attribute value by its key. Easy way to get all linked attributes and fields at client side.
     * @param key to a field or attribute.
     * @return the value to the key, always <code>null</code> for unknown keys
     */
    @Nullable
    public Object getForKey( String key ) throws IllegalArgumentException
    {
        // attributes are looked up first, then fields
        TicketAttribute<Object> attributeByKey = Tickets.getAttributeByKey( key );
        // Attributes take precedence, so a key known as both attribute and field returns the
        // attribute value.
        if (attributeByKey != null)
        {
            return TicketVO.this.getAttribute( attributeByKey );
        }
        TicketField<Object> fieldByKey = Tickets.getFieldByKey( key );
        if (fieldByKey != null)
        {
            return TicketVO.this.getValue( fieldByKey );
        }
        // An unknown key and a loaded key with a null value both yield null and cannot be told
        // apart here.
        return null;
    }

    /**
     * Fetch an value of a attribute by a key.
     *
     * @param <VALUE> the type of the attribute value
     * @param key to a loaded attribute
     * @return the value, <code>null</code> if not loaded or if the attribute value exists
     */
    @Nullable
    public abstract <VALUE> VALUE getAttribute( TicketAttribute<VALUE> key );

    /**
     * Check if the attribute was loaded for this VO.
     *
     * @param <VALUE> the type of the attribute
     * @param key to check
     * @return <code>true</code> if loaded
     */
    public abstract <VALUE> boolean hasAttributeKey( TicketAttribute<VALUE> key );

    /**
     * Fetch all attribute keys that was loaded into this VO.
     * 
     * @return the attributes, never <code>null</code>
     */
    @Nonnull
    public abstract Set<TicketAttribute<Object>> getIncludedAttributes();

    /**
     * Fetch an value of a field by a key.
     *
     * @param <VALUE> the type of the attribute value
     * @param key to a loaded field
     * @return the value, <code>null</code> if empty or if the value has exists
     */
    @Nullable
    public abstract <VALUE> VALUE getValue( TicketField<VALUE> key );

    /**
     * Check if the field was loaded for this VO.
     *
     * @param <VALUE> the type of the attribute
     * @param key to check
     * @return <code>true</code> if loaded
     */
    public abstract <VALUE> boolean hasFieldKey( TicketField<VALUE> key );

    /**
     * Fetch all field keys that was loaded into this VO.
     * 
     * @return the fields, never <code>null</code>
     */
    @Nonnull
    public abstract Set<TicketField<Object>> getIncludedFields();

    /**
     * @return id from this Ticket in the database
     */
    public abstract int getID();

    /**
     * @return reastep id of this tickets first ReaStep.
     */
    public final int getInitialReaStepID()
    {
        // Unboxing throws a NullPointerException if the attribute is not loaded. The same applies
        // to getLastChanged, getStatusID, getInquiryDate, getSumTime, hasAttachments and
        // isAutoEscalated.
        return getAttribute( Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID ).intValue();
    }

    /**
     * @return reastep id that caused this ticket to be dispatched.
     */
    @Nullable
    public final Integer getDispatchingReaStepID()
    {
        return getAttribute( Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID );
    }

    /**
     * @return true if this ticket is dispatched
     */
    public final boolean isDispatched()
    {
        // A ticket counts as dispatched only if the dispatching rea step id is present and
        // non-negative. A negative or missing id means not dispatched.
        return getDispatchingReaStepID() != null && getDispatchingReaStepID().intValue() >= 0;
    }

    /**
     * @return true if this ticket is dispatched and open
     */
    public final boolean isOpenAndDispatched()
    {
        // Also throws a NullPointerException through getStatusID if the status attribute is not
        // loaded.
        return Status.isOpenStatus( getStatusID() ) && isDispatched();
    }

    /**
     * @return long the time at which the last change to this ticket was done.
     */
    public final long getLastChanged()
    {
        return getAttribute( Tickets.ATTRIBUTE_LAST_CHANGED ).longValue();
    }

    /**
     * @return the current status
     */
    public final int getStatusID()
    {
        return getAttribute( Tickets.ATTRIBUTE_STATUS_ID ).intValue();
    }

    /**
     * @return the id of the current priority
     */
    public final int getPriorityID()
    {
        // Unboxing throws a NullPointerException if the field is not loaded. The same applies to
        // getClassificationID and getItilID.
        return getValue( Tickets.FIELD_PRIORITY_ID ).intValue();
    }

    /**
     * @return this tickets subject.
     */
    @Nonnull
    public final String getSubject()
    {
        return getValue( Tickets.FIELD_SUBJECT );
    }

    /**
     * @return this tickets category
     */
    @Nullable
    public final Integer getCategoryID()
    {
        return getValue( Tickets.FIELD_CATEGORY_ID );
    }

    /**
     * @return id of the current classification
     */
    public final int getClassificationID()
    {
        return getValue( Tickets.FIELD_CLASSIFICATION_ID ).intValue();
    }

    /**
     * @return this tickets resource uuid
     */
    @Nullable
    public final GUID getResourceID()
    {
        return getValue( Tickets.FIELD_RESOURCE_GUID );
    }

    /**
     * @return this tickets owner uuid
     */
    @Nullable
    public final GUID getOwnerID()
    {
        return getValue( Tickets.FIELD_OWNER_GUID );
    }

    /**
     * @return this tickets annotation.
     */
    @Nonnull
    public final String getAnnotation()
    {
        return getValue( Tickets.FIELD_ANNOTATION );
    }

    /**
     * @return this date, when the ticket becomes inquiry. Set, as soon as a ticket
     *         is wait much time for the dispatching or for the assignment to some
     *         resource. Images changing from inquiry to ticket: Look at the attibut inquiry date:
     *         has it got a real date than is new image. Look at the resources
     *         : is it unassigned than is a inquiry. Look at the ministaged flag
     *         it it is set than it is a inquiry.
     */
    public final long getInquiryDate()
    {
        return getAttribute( Tickets.ATTRIBUTE_INQUIRY_DATE ).longValue();
    }

    /**
     * Retrieve last ticket editor (without rea step changes !).
     *
     * @return GUID
     */
    @Nullable
    public final GUID getLastEditorID()
    {
        return getAttribute( Tickets.ATTRIBUTE_LAST_EDITOR_GUID );
    }

    /**
     * @return the last change GUID or <code>null</code> when the ticket was not changed
     */
    @Nullable
    public final GUID getLastChangedByID()
    {
        return getAttribute( Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID );
    }

    /**
     * @return email eingang
     */
    @Nullable
    public final String getEmailEingang()
    {
        return getAttribute( Tickets.ATTRIBUTE_EMAIL_EINGANG );
    }

    /**
     *
     * @return the ticket id of the parent ticket, null if there is no parent
     */
    @Nullable
    public final Integer getWorkflowID()
    {
        return getAttribute( Tickets.ATTRIBUTE_WORKFLOW_ID );
    }

    /**
     *
     * @return the ticket workflow start date, null if this ticket is not part of a workflow
     */
    @Nullable
    public final Long getWorkflowStartDate()
    {
        return getAttribute( Tickets.ATTRIBUTE_WORKFLOW_START_DATE );
    }

    /**
     * @return true, if this ticket is a sub ticket in a workflow
     */
    public final boolean isSubTicketInWorkflow()
    {
        if (getWorkflowID() == null)
        {
            return false;
        }
        // The workflow root carries its own id as the workflow id. For example, ticket 7 with
        // workflow id 7 is the root, while ticket 8 with workflow id 7 is a sub ticket.
        return !Objects.equals( getID(), getWorkflowID() );
    }

    /**
     * Access the ticket's time.
     * 
     * @return int The sum in minutes
     */
    public final int getSumTime()
    {
        return getAttribute( Tickets.ATTRIBUTE_SUM_TIME ).intValue();
    }

    /**
     * Returns this tickets custom 1 attribute.
     *
     * @return String, null if no custom attribute set.
     */
    @Nonnull
    public final String getCustom1()
    {
        return getValue( Tickets.FIELD_CUSTOM_1 );
    }

    /**
     * Returns this tickets custom 2 attribute.
     *
     * @return String, null if no custom attribute set.
     */
    @Nonnull
    public final String getCustom2()
    {
        return getValue( Tickets.FIELD_CUSTOM_2 );
    }

    /**
     * Returns this tickets custom 3 attribute.
     *
     * @return String, null if no custom attribute set.
     */
    @Nonnull
    public final String getCustom3()
    {
        return getValue( Tickets.FIELD_CUSTOM_3 );
    }

    /**
     * Returns this tickets custom 4 attribute.
     *
     * @return String, null if no custom attribute set.
     */
    @Nonnull
    public final String getCustom4()
    {
        return getValue( Tickets.FIELD_CUSTOM_4 );
    }

    /**
     * Returns this tickets custom 5 attribute.
     *
     * @return String, null if no custom attribute set.
     */
    @Nonnull
    public final String getCustom5()
    {
        return getValue( Tickets.FIELD_CUSTOM_5 );
    }

    /**
     * Returns this tickets custom 6 attribute.
     *
     * @return String, null if no custom attribute set.
     */
    @Nonnull
    public final String getCustom6()
    {
        return getValue( Tickets.FIELD_CUSTOM_6 );
    }

    /**
     * Returns this tickets custom 7 attribute.
     *
     * @return String, null if no custom attribute set.
     */
    @Nonnull
    public final String getCustom7()
    {
        return getValue( Tickets.FIELD_CUSTOM_7 );
    }

    /**
     * @return the external identifier
     */
    @Nonnull
    public final String getIdentifier()
    {
        return getValue( Tickets.FIELD_IDENTIFIER );
    }

    /**
     * @see #getIdentifier()
     * @return the ITIL identification number
     */
    public final int getItilID()
    {
        return getValue( Tickets.FIELD_ITIL_ID ).intValue();
    }

    /**
     * Returns the target time in minutes
     *
     * @return the targettime
     */
    @Nullable
    public final Integer getTargetTime()
    {
        return getValue( Tickets.FIELD_TARGET_TIME );
    }

    /**
     * Returns the deadline
     *
     * @return the deadline
     */
    @Nullable
    public final Long getDeadline()
    {
        return getValue( Tickets.FIELD_DEADLINE );
    }

    /**
     * has this ticket attachments?
     *
     * @return true, if this ticket has attachments
     */
    public final boolean hasAttachments()
    {
        return getAttribute( Tickets.ATTRIBUTE_ATTACHMENTS ).booleanValue();
    }

    /**
     * @if bundles
     * @return bundle id
     * @endif
     */
    public final int getBundleID()
    {
        // An unbundled ticket reports its own id as bundle id, so grouping by getBundleID treats
        // it as a bundle of one.
        Integer id = getAttribute( Tickets.ATTRIBUTE_BUNDLE_ID );
        if (id == null)
        {
            return getID();
        }
        return id.intValue();
    }

    /**
     * @if bundles
     * @return element
     * @endif
     */
    public final boolean isMasterInBundle()
    {
        Integer bundleID = getAttribute( Tickets.ATTRIBUTE_BUNDLE_ID );
        // The three bundle states are exclusive. No bundle id means unbundled, a bundle id equal
        // to the ticket's own id means master, and any other bundle id means slave.
        return bundleID != null && getID() == bundleID.intValue();
    }

    /**
     * @if bundles
     * @return element
     * @endif
     */
    public final boolean isSlaveInBundle()
    {
        Integer bundleID = getAttribute( Tickets.ATTRIBUTE_BUNDLE_ID );
        return bundleID != null && getID() != bundleID.intValue();
    }

    /**
     * @if bundles
     * @return boolean
     * @endif
     */
    public final boolean isUnbundled()
    {
        return getAttribute( Tickets.ATTRIBUTE_BUNDLE_ID ) == null;
    }

    /**
     * @return true if the ticket is an inquiry
     */
    public final boolean isInquiry()
    {
        // Exactly the negation of isDispatched, so a ticket whose dispatching rea step id is null
        // or not loaded counts as an inquiry.
        return !isDispatched();
    }

    /**
     * Check if this ticket is autoescalated
     *
     * @return true if state of ticket is 'autoescalated'
     */
    public final boolean isAutoEscalated()
    {
        return getAttribute( Tickets.ATTRIBUTE_AUTOESCALATED ).booleanValue();
    }

    /**
     * @return all linked tickets ids
     */
    @Nonnull
    public final Set<Integer> getLinkedTickets()
    {
        return getValue( Tickets.FIELD_LINKS );
    }

    /**
     * Fetch an field or attribute, does not matter. If a constant is given the field will be looked up and fetched
     * this. This is a faster solution than #getForKey(String).
     * 
     * @param <T> the result type
     * @param fieldOrAttribute the the field or attribute
     * @return the value, <code>null</code> if the field or attribute was not loaded
     */
    @Nullable
    public <T> T getFieldOrAttributeValue( Field<T> fieldOrAttribute )
    {
        // The order matters: ATTRIBUTE_TICKET_ID is only checked by identity after both type
        // checks fail, so it is reached only if that constant is neither a TicketAttribute nor a
        // TicketField.
        if (fieldOrAttribute instanceof TicketAttribute)
        {
            return getAttribute( (TicketAttribute<T>)fieldOrAttribute );
        }
        else if (fieldOrAttribute instanceof TicketField)
        {
            return getValue( (TicketField<T>)fieldOrAttribute );
        }
        else if (fieldOrAttribute == Tickets.ATTRIBUTE_TICKET_ID)
        {
            // The ticket id comes from getID, not from the loaded attributes, so it is available
            // even when no attributes were loaded.
            return (T)Integer.valueOf( getID() );
        }
        // Any other Field implementation yields null, the same result as an unloaded field or
        // attribute.
        return null;
    }
}
