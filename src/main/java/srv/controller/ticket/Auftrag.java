package srv.controller.ticket;

import javax.annotation.Nullable;

/**
 * An entry of the open-order list of the desktop clients: an open ticket with its bundle, status, resource and owner.
 */
public class Auftrag {
    private final int aufID;

    private final int bunID;

    private final int status;

    private final ResourceOrders resource;

    private final int usrID;

    private final String subject;

    /**
     * @param aufID the id of the ticket
     * @param bunID the id of the bundle it is filed under
     * @param status the status
     * @param resource the resource the ticket is dispatched to (id 0 for none)
     * @param usrID the numeric id of the owner
     * @param subject the subject, may be null
     */
    public Auftrag(int aufID, int bunID, int status, ResourceOrders resource, int usrID, @Nullable String subject) {
        this.aufID = aufID;
        this.bunID = bunID;
        this.status = status;
        this.resource = resource;
        this.usrID = usrID;
        this.subject = subject;
    }

    /**
     * @return the id of the bundle the ticket is filed under
     */
    public int getBunID() {
        return bunID;
    }

    /**
     * @return the orders of the resource the ticket is dispatched to
     */
    public ResourceOrders getResource() {
        return resource;
    }

    /**
     * @return the subject, null if none
     */
    @Nullable
    public String getSubject() {
        return subject;
    }
}
