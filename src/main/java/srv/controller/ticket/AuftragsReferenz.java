package srv.controller.ticket;

/**
 * The reference of an entry of the open-order list to another ticket, for example of the master of a bundle to one of
 * its slaves.
 */
public class AuftragsReferenz {
    private final int referencedTicketId;

    /**
     * @param referencedTicketId the id of the ticket referenced
     */
    public AuftragsReferenz(int referencedTicketId) {
        this.referencedTicketId = referencedTicketId;
    }

    /**
     * @return the id of the ticket referenced
     */
    public int getReferencedTicketId() {
        return referencedTicketId;
    }
}
