package com.inet.helpdesk.core.ticketmanager.fields;

import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

/**
 * The mandatory setting of one ticket field: whether dispatchers and supporters must fill it, how
 * it is shown to end users, and the default value that counts as not filled.
 *
 * @param <T> the type of the field's value
 */
public class MandatoryFieldVO<T>
{
    /**
     * How a field is shown to end users.
     */
    public enum MandatoryType
    {
        /** not shown */
        HIDDEN,
        /** shown, may stay empty */
        VISIBLE,
        /** shown and must be filled */
        REQUIRED
    }

    private final TicketField<T> ticketField;

    private final boolean        requiredForDispatcher;

    private final boolean        requiredForSupporter;

    private final MandatoryType  userMandatorySetting;

    private final T              defaultValueToBeChanged;

    /**
     * @param ticketField the field
     * @param requiredForDispatcher whether dispatchers must fill the field
     * @param requiredForSupporter whether supporters must fill the field
     * @param userMandatorySetting how the field is shown to end users
     * @param defaultValueToBeChanged the value that counts as not filled, null if only an empty value does
     */
    public MandatoryFieldVO( TicketField<T> ticketField, boolean requiredForDispatcher, boolean requiredForSupporter,
                             MandatoryType userMandatorySetting, T defaultValueToBeChanged )
    {
        this.ticketField = ticketField;
        this.requiredForDispatcher = requiredForDispatcher;
        this.requiredForSupporter = requiredForSupporter;
        this.userMandatorySetting = userMandatorySetting;
        this.defaultValueToBeChanged = defaultValueToBeChanged;
    }

    /**
     * @return the field
     */
    public TicketField<T> getTicketField()
    {
        return ticketField;
    }

    /**
     * @return whether dispatchers must fill the field
     */
    public boolean isRequiredForDispatcher()
    {
        return requiredForDispatcher;
    }

    /**
     * @return whether supporters must fill the field
     */
    public boolean isRequiredForSupporter()
    {
        return requiredForSupporter;
    }

    /**
     * @return how the field is shown to end users
     */
    public MandatoryType getUserMandatorySetting()
    {
        return userMandatorySetting;
    }

    /**
     * @return the value that counts as not filled, null if only an empty value does
     */
    public T getDefaultValueToBeChanged()
    {
        return defaultValueToBeChanged;
    }
}
