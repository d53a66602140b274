package com.inet.helpdesk.core.ticketmanager.model;

/**
 * Represents access rights of one user to one ticket
 */
public class TicketPermissionContext
{

    /**
     * The fields are private and only set in the constructor, so these shared instances cannot be
     * changed after creation. Only resource access is READWRITE, so hasResourceAccessToTicket is
     * true and hasDispatcherAccessToTicket is false.
     */
    private final static TicketPermissionContext ARTIFICAL_SUPPORTER = new TicketPermissionContext( //
        false, TicketAccess.NONE, TicketAccess.READWRITE, TicketAccess.NONE, false);

    /**
     * Both READWRITE dispatcher access and isDispatcher true are needed, since
     * hasDispatcherAccessToTicket requires both.
     */
    private final static TicketPermissionContext ARTIFICAL_DISPATCHER = new TicketPermissionContext( //
        false, TicketAccess.NONE, TicketAccess.NONE, TicketAccess.READWRITE, true);

    /**
     * Enduser access without any supporter or dispatcher access is the only combination for which
     * hasEnduserAccessToTicket returns true.
     */
    private final static TicketPermissionContext ARTIFICAL_TICKET_OWNER = new TicketPermissionContext( //
        true, TicketAccess.READWRITE, TicketAccess.NONE, TicketAccess.NONE, false);

    /** Represents access type for tickets */
    public enum TicketAccess
    {
        /** No access */
        NONE,
        /** Only read access */
        READ,
        /** Read and write access */
        READWRITE;
    }

    private boolean ticketOwner;

    private boolean isDispatcher;

    private TicketAccess enduserAccess;

    private TicketAccess dispatcherAccess;

    private TicketAccess resourceAccess;

    /**
     * @param ticketOwner
     * @param enduserAccess
     * @param resourceAccess
     * @param dispatcherAccess
     * @param isDispatcher
     */
    public TicketPermissionContext(boolean ticketOwner, TicketAccess enduserAccess, TicketAccess resourceAccess,
                                   TicketAccess dispatcherAccess, boolean isDispatcher)
    {
        super();
        this.ticketOwner = ticketOwner;
        this.enduserAccess = enduserAccess;
        this.resourceAccess = resourceAccess;
        this.dispatcherAccess = dispatcherAccess;
        this.isDispatcher = isDispatcher;
    }

    /**
     * @return true if the user is the ticket owner
     */
    public boolean isTicketOwner()
    {
        return ticketOwner;
    }

    /**
     * 
     * @return is the current user a dispatcher or is the ticket in inquiry?
     */
    public boolean isDispatcher()
    {
        return isDispatcher;
    }

    /**
     * @return true if the user has any access to the ticket
     */
    public boolean hasAnyAccessToTicket()
    {
        return hasEnduserAccessToTicket() || hasResourceAccessToTicket() || hasDispatcherAccessToTicket();
    }

    /**
     *
     * @return is the user allowed to see tickets from the enduser view?
     */
    public boolean hasEnduserAccessToTicket()
    {
        // Enduser access is suppressed whenever supporter access exists. For example, enduser READ
        // together with resource READ yields false here, but true from hasResourceAccessToTicket.
        return getEnduserAccess() != TicketAccess.NONE && !hasSupporterAccessToTicket()
            && !hasDispatcherAccessToTicket();
    }

    /**
     * 
     * @return is the user allowed to see tickets from the resource view?
     */
    public boolean hasResourceAccessToTicket()
    {
        return getResourceAccess() != TicketAccess.NONE;
    }

    /**
     * 
     * @return is the user allowed to see tickets from the dispatcher view?
     */
    public boolean hasDispatcherAccessToTicket()
    {
        // A dispatcher access level alone is not enough; the isDispatcher flag must also be set.
        return getDispatcherAccess() != TicketAccess.NONE && isDispatcher;
    }

    /**
     * 
     * @return is the user allowed to see tickets from the resource or dispatcher view?
     */
    public boolean hasSupporterAccessToTicket()
    {
        return hasResourceAccessToTicket() || hasDispatcherAccessToTicket();
    }

    /**
     *
     * @return is the user allowed to see edit tickets from the resource or dispatcher view?
     */
    public boolean hasSupporterWriteAccessToTicket()
    {
        // Unlike hasDispatcherAccessToTicket, this ignores isDispatcher. Dispatcher READWRITE with
        // isDispatcher false still returns true.
        return getDispatcherAccess() == TicketAccess.READWRITE || getResourceAccess() == TicketAccess.READWRITE;
    }

    /**
     * @return the access of the enduser
     */
    public TicketAccess getEnduserAccess()
    {
        return enduserAccess;
    }

    /**
     * @return the access of the dispatcher
     */
    public TicketAccess getDispatcherAccess()
    {
        return dispatcherAccess;
    }

    /**
     * @return the access of the responsible resources
     */
    public TicketAccess getResourceAccess()
    {
        return resourceAccess;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // The constants 1231 and 1237 match Boolean.hashCode. All five fields feed the hash,
        // matching the fields compared in equals.
        result = prime * result + ((dispatcherAccess == null) ? 0 : dispatcherAccess.hashCode());
        result = prime * result + ((enduserAccess == null) ? 0 : enduserAccess.hashCode());
        result = prime * result + (isDispatcher ? 1231 : 1237);
        result = prime * result + ((resourceAccess == null) ? 0 : resourceAccess.hashCode());
        result = prime * result + (ticketOwner ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TicketPermissionContext other = (TicketPermissionContext)obj;
        // Enum constants are compared by identity, which also handles null access values.
        if (dispatcherAccess != other.dispatcherAccess)
            return false;
        if (enduserAccess != other.enduserAccess)
            return false;
        if (isDispatcher != other.isDispatcher)
            return false;
        if (resourceAccess != other.resourceAccess)
            return false;
        if (ticketOwner != other.ticketOwner)
            return false;
        return true;
    }

    /**
     * Builds an artificial TicketPermissionContext for this {@link TicketVO} with full access. This is used to simulate
     * different views on a ticket by an AccessFilter.
     * 
     * @param ticketIsInquiry
     * @return TicketPermissionContext
     */
    public static TicketPermissionContext artificialFullAccess(boolean ticketIsInquiry)
    {
        // An inquiry is given the dispatcher view; any other ticket is given the supporter view.
        return ticketIsInquiry ? artificialDispatcherForInquiry() : artificialSupporterForDispatchedTicket();
    }

    /**
     * Builds an artificial TicketPermissionContext for this {@link TicketVO} with full supporter access. This is used
     * to simulate different views on a ticket by an AccessFilter.
     * 
     * @return TicketPermissionContext
     */
    public static TicketPermissionContext artificialSupporterForDispatchedTicket()
    {
        return ARTIFICAL_SUPPORTER;
    }

    /**
     * Builds an artificial TicketPermissionContext for this {@link TicketVO} with full dispatcher access. This is used
     * to simulate different views on a ticket by an AccessFilter.
     * 
     * @return TicketPermissionContext
     */
    public static TicketPermissionContext artificialDispatcherForInquiry()
    {
        return ARTIFICAL_DISPATCHER;
    }

    /**
     * Builds an artificial TicketPermissionContext for this {@link TicketVO} with full ticket owner access. This is
     * used to simulate different views on a ticket by an AccessFilter.
     * 
     * @return TicketPermissionContext
     */
    public static TicketPermissionContext artificialTicketOwner()
    {
        return ARTIFICAL_TICKET_OWNER;
    }
}
