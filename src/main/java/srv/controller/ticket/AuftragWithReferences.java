package srv.controller.ticket;

import java.util.ArrayList;

import javax.annotation.Nullable;

/**
 * An entry of the open-order list that is the master of a bundle: it references the slaves filed under it.
 */
public class AuftragWithReferences extends Auftrag {
    private final ArrayList<AuftragsReferenz> subOrderReferences;

    /**
     * @param aufID the id of the ticket, also the id of its bundle
     * @param status the status
     * @param resource the resource the ticket is dispatched to (id 0 for none)
     * @param usrID the numeric id of the owner
     * @param subject the subject, may be null
     * @param subOrderReferences the references to the slaves of the bundle
     */
    public AuftragWithReferences(int aufID, int status, ResourceOrders resource, int usrID, @Nullable String subject, ArrayList<AuftragsReferenz> subOrderReferences) {
        super(aufID, aufID, status, resource, usrID, subject);
        this.subOrderReferences = subOrderReferences;
    }

    /**
     * @return the references to the slaves of the bundle
     */
    public ArrayList<AuftragsReferenz> getSubOrderReferences() {
        return subOrderReferences;
    }
}
