package com.inet.helpdesk.core.ticketmanager.fields;

/**
 * Base of the value objects of the lookup values of tickets (categories, priorities, actions, ...).
 * The id is the first column of the value's table; the other columns are the fields of the
 * subclass with the same names, see {@link GenericFieldsManager}.
 */
public abstract class FieldVO
{
    private int id;

    /**
     * For the reflective reading of the database and JSON; the id is set afterwards.
     */
    protected FieldVO()
    {
        this( -1 );
    }

    /**
     * @param id the id of the value, -1 for a value that is not stored yet
     */
    protected FieldVO( int id )
    {
        this.id = id;
    }

    /**
     * @return the id
     */
    public int getId()
    {
        return id;
    }

    /**
     * Set by the manager when the value is stored or read.
     *
     * @param id the id
     */
    void setId( int id )
    {
        this.id = id;
    }

    /**
     * @return the text shown for the value
     */
    public abstract String getDisplayValue();

    @Override
    public int hashCode()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + id + ", " + getDisplayValue() + "]";
    }
}
