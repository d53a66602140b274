package srv.controller;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.TicketAccessInfo;
import com.inet.helpdesk.core.data.TicketAccessInformations;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.swing.ListResultSet;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.server.tickets.SetTicketReadAfterAccess;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.thread.EventDispatcher;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import srv.ServerUtilities;

/**
 * Controller for managing the current opened tickets
 */
public class TicketAccessController implements TicketAccessInformationsProvider {
    /**
     * Request flags work as bits: WRITE_OR_READ (3) contains the WRITE bit (2), so it passes the
     * write check in addSession.
     */
    private static final int REQUEST_READ = 1;
    private static final int REQUEST_WRITE = 2;
    private static final int REQUEST_WRITE_OR_READ = 3;

    /** All opened buendels by buendel id */
    private TypespecificIntMap<OpenedBuendel> theOpenedTickets;
    private final EventDispatcher<TicketAccessInformationsProvider.TicketAccessChangedListener> eventDispatcher = new EventDispatcher<>();
    /**
     * Sessions of clients known only by client id, created on first access and dropped once they
     * occupy no bundle.
     */
    private final Map<String, ClientSession> pureClientSessions = Collections.synchronizedMap(new HashMap<>());

    /**
     * TicketAccess controller default constructor
     */
    public TicketAccessController() {
        theOpenedTickets = new TypespecificIntMap<>();
    }

    /**
     * regist buendels as open by user
     *
     * @param theSession
     *            for the given session object
     * @param openedOrders
     *            array of opened order ids
     * @param daten Properties containing the result data
     */
    public void handleOpenedOrders(UserSession theSession, int[] openedOrders, Properties daten) {
        // Skips all work when the session had nothing open and no new list is given.
        if (theSession.getCountOfOpenOrders() > 0 || openedOrders != null) {
            synchronized (this) {
                // Removals come first, so the session leaves every bundle that is not in the new
                // list before it joins the listed ones.
                buendelRemoves(theSession, openedOrders);
                if (openedOrders != null) {
                    for (int id : openedOrders) {
                        buendelAccess(theSession, id, REQUEST_WRITE_OR_READ);
                    }
                    // so, nun brauchen wir noch die Infos bzgl. den Buendelbelegern
                    if (daten != null) {
                        for (int openedOrder : openedOrders) {
                            daten.setProperty(String.valueOf(openedOrder), getMessageInformation(theSession, openedOrder));
                        }
                    }
                }
                // Counts the order ids passed in, not the distinct bundles.
                theSession.setCountOfOpenOrders(openedOrders != null ? openedOrders.length : 0);
            }
        }
    }

    /**
     * aufnehmen der daten des buendels - es wird versucht, ob ein change am Ticket von dem Bearbeiter (m√∂gliches Verhalten) vorgenommen werden kann
     *
     * @param userSession session
     * @param orderID ticket
     * @return data string
     */
    private String getMessageInformation(ClientSession userSession, int orderID) {
        boolean writeAccess = false; // hat man write access auf das Ticket
        int aufVersion = -1; // wenn die Auftragsnr im Buendel existiert, dann in der Stringbildung kennzeichenen (<b>Name</b>) und die Versionsnr mitgeben
        StringBuffer buf = new StringBuffer();

        // dann checken wir mal, wer alles das Buendel gerade oeffnet
        OpenedBuendel ob = theOpenedTickets.get(aufIdToBunId(orderID));
        if (ob != null) {
            // The caller may write only if it is the owner, or if there is no owner and it is the
            // first reader (existsInBundle returns 1).
            boolean firstInTheRow = (userSession != null && (userSession.equals(ob.ownerSession) || (ob.ownerSession == null && ob.existsInBundle(userSession) == 1)));
            writeAccess = firstInTheRow && ob.referenz != null;
            for (int i = 0; i < ob.occupantsCount(); i++) {
                if (i > 0) {
                    buf.append('\n');
                }
                ClientSession someSession = ob.getSession(i);
                if (someSession != null) {
                    if (userSession != null && userSession.equals(someSession)) {
                        // The version is the last-change value divided by 1000 and is sent only
                        // when the caller occupies the bundle; otherwise it stays -1.
                        aufVersion = (ob.referenz != null ? (int) (ob.referenz.getLastChanged() / 1000) : 0);
                        buf.append("<b>").append(someSession.getOwner().getDisplayName()).append("</b>");
                    } else {
                        buf.append(someSession.getOwner().getDisplayName());
                    }
                }
            }
        }
        //
        // then we get the version and the user who changes the buendel at last time
        // check the buendels too, they might have changed at this time
        //
        TicketVO ticketWithLatestChange = ob != null ? ob.referenz : null;
        long latestChange = ticketWithLatestChange != null ? ticketWithLatestChange.getLastChanged() : 0L;
        // Tickets in the bundle can change while it is open, so the most recent change among them
        // decides which user is reported as last editor.
        List<TicketVOSingle> slaves = TicketManager.getReaderForSystem().getTicketsInBundle(orderID, false);
        for (TicketVOSingle slave : slaves) {
            if (slave.getLastChanged() > latestChange) {
                latestChange = slave.getLastChanged();
                ticketWithLatestChange = slave;
            }
        }
        GUID lastChangedByID = ticketWithLatestChange == null ? null : ticketWithLatestChange.getLastChangedByID();
        int userID = lastChangedByID == null? 0 : HDUsersAndGroups.getUserID(lastChangedByID);
        // The fields are inserted at position 0 in reverse order. The result reads
        // "version;writeAccess;occupants;lastUserID;" followed by the occupant names, one per
        // line, with the caller's name in <b>. For example, with no caller session:
        // "-1;false;2;7;" and then two names.
        buf.insert(0, String.valueOf(userID) + ';');
        buf.insert(0, String.valueOf(ob != null ? ob.occupantsCount() : 0) + ';');
        buf.insert(0, String.valueOf(writeAccess) + ';');
        buf.insert(0, String.valueOf(aufVersion) + ';');
        return buf.toString();
    }

    /**
     * returns the users which currently occupy the buendel of the ticket
     *
     * @param orderID ticket
     * @return user list
     */
    public ArrayList<UserAccount> getUsersInTicket(int orderID) {
        // wir checken die Buendelbelegung
        ArrayList<UserAccount> result = new ArrayList<>();
        OpenedBuendel ob = theOpenedTickets.get(aufIdToBunId(orderID));
        if (ob != null) {
            for (int i = 0; i < ob.occupantsCount(); i++) {
                ClientSession someSession = ob.getSession(i);
                if (someSession != null) {
                    result.add(someSession.getOwner());
                }
            }
        }
        return result;
    }

    /**
     * remove buendels
     *
     * @param userSession current users session
     * @param aufnrs order numbers
     */
    private void buendelRemoves(ClientSession userSession, int[] aufnrs) {
        boolean currentTest;
        // Takes a snapshot of the keys because entries are removed inside the loop.
        int[] allTickets = theOpenedTickets.getAllKeys();
        for (int ticketBunId : allTickets) {
            // check if the bundle exist to the given order numbers
            OpenedBuendel ob = theOpenedTickets.get(ticketBunId);
            if (ob != null) {
                // now check if the sessions are alive and valid
                ob.checkSessions();
                // and check if the session has to be removed
                currentTest = false;
                if (aufnrs != null) {
                    for (int aufnr : aufnrs) {
                        // Tickets are compared by bundle, so keeping any ticket of a bundle keeps
                        // the session in that bundle.
                        if (ob.bunId == aufIdToBunId(aufnr)) {
                            currentTest = true;
                            break;
                        }
                    }
                }
                boolean removed = false;
                if (!currentTest) {
                    removed = ob.removeSession(userSession);
                }
                // An empty bundle is removed whether or not this session was in it.
                if (ob.occupantsCount() == 0) {
                    theOpenedTickets.remove(ticketBunId);
                }
                // The event is sent only if this session was actually removed.
                if (removed) {
                    sendTicketAccessChangedEvent(ticketBunId);
                }
            }
        }
    }

    /**
     * returns a list of order number by the UserSession
     *
     * @param session user session
     * @return order numbers for this session
     */
    public int[] getOpenedTicketsOfSession(UserSession session) {
        ArrayList<OpenedBuendel> tickets = new ArrayList<>();
        int[] allTickets = theOpenedTickets.getAllKeys();
        for (int allTicket : allTickets) {
            OpenedBuendel ob = theOpenedTickets.get(allTicket);
            if (ob.existsInBundle(session) > -1) {
                tickets.add(ob);
            }
        }

        int[] ids = new int[tickets.size()];
        for (int i = 0; i < tickets.size(); i++) {
            // Fills the result with bundle ids, not ticket ids.
            ids[i] = tickets.get(i).bunId;
        }

        return ids;
    }

    /**
     * registers the session at the buendel of the ticket
     *
     * @param session user session for this buendel
     * @param orderID ticket
     * @param request request
     * @return true if the session is the owner of the buendel, otherwise false
     */
    private synchronized boolean buendelAccess(ClientSession session, int orderID, int request) {
        TicketVO t = TicketManager.getReaderForSystem().getTicket(orderID);
        if (t == null) {
            HDLogger.error("Ticket not found: " + orderID);
            return false;
        }
        int bunId = t.getBundleID();
        OpenedBuendel ob = theOpenedTickets.get(bunId);
        if (ob == null) {
            ob = new OpenedBuendel(bunId);
            theOpenedTickets.put(bunId, ob);
        }
        // Always refreshes the reference to the ticket that was just requested, so permission
        // checks and versions use that ticket.
        ob.referenz = t;
        try {
            return ob.addSession(session, request);
        } finally {
            // A request that added nobody, for example a write request while another session owns
            // the bundle, must not leave an empty entry behind.
            if (ob.occupantsCount() == 0) {
                theOpenedTickets.remove(bunId);
            }
        }
    }

    public ResultSet getBuendelOccupant(int aufnr) {
        ListResultSet theRS = ServerUtilities.getSingleStringResultSet();
        OpenedBuendel ob = theOpenedTickets.get(aufIdToBunId(aufnr));
        // Information is returned only while a live owner session holds the bundle. The null
        // session makes the message report no write access and version -1.
        if (ob != null && ob.ownerSession != null && !ob.ownerSession.isClosed()) {
            return theRS.setSingleValue(getMessageInformation(null,aufnr),true);
        } else {
            return theRS.setSingleValue(null, false);
        }
    }

    private int aufIdToBunId(int aufId) {
        TicketVO ticket = TicketManager.getReaderForSystem().getTicket(aufId);
        if (ticket == null) {
            // A ticket that can no longer be loaded is looked up under its own number.
            return aufId;
        } else {
            return ticket.getBundleID();
        }
    }

    /**
     * Test whether an order is opened.
     *
     * @param aufNr of ticket to test.
     * @return -1 if order is not opened, else sessionID of owner session
     */
    public int isOrderOpened(int aufNr) {
        OpenedBuendel ob = theOpenedTickets.get(aufIdToBunId(aufNr));
        if (ob != null) {
            if (ob.ownerSession != null) {
                return ob.ownerSession.getSessionID();
            } else if (ob.otherSessions != null) {
                // Streams over a copy of the readers, and skips null entries.
                Stream<ClientSession> othersessions = new ArrayList<>(ob.otherSessions).stream().filter(Objects::nonNull);
                return othersessions.findFirst().map(ClientSession::getSessionID).orElse(-1);
            }
        }
        return -1;
    }

    private boolean checkWriteAccess(UserAccount user, TicketVO ticket) {
        if (ticket != null) {
            // The permission check runs as the given user, and the scope is closed right after.
            try (UserAccountScope scope = UserAccountScope.create(user.getID())) {
                return TicketManager.getTicketPermissionChecker().checkCurrentUserCanWriteTicket(ticket.getID());
            }
        }
        return false;
    }

    /**
     * Keeps the occupancy in step with a change of a ticket: the opened bundle of the ticket refers to the ticket as it
     * is now, and its writing session becomes a reading one when its user may not write the ticket any more; the
     * occupancy of a deleted ticket ends.
     *
     * @param change the change of the ticket
     */
    public synchronized void ticketChanged(ChangedTicketVO change) {
        TicketVO before = change.getTicketBefore();
        TicketVO after = change.getTicketAfter();
        if (after == null || Status.isDeletedStatus(after.getStatusID())) {
            int bunId = before != null ? before.getBundleID() : change.getTicketID();
            OpenedBuendel ob = theOpenedTickets.get(bunId);
            if (ob != null && (ob.referenz == null || ob.referenz.getID() == change.getTicketID())) {
                theOpenedTickets.remove(bunId);
                sendTicketAccessChangedEvent(bunId);
            }
            return;
        }
        OpenedBuendel ob = theOpenedTickets.get(after.getBundleID());
        if (ob == null) {
            return;
        }
        if (ob.referenz == null || ob.referenz.getID() == after.getID()) {
            ob.referenz = after;
        }
        ClientSession writer = ob.ownerSession;
        if (writer != null && !checkWriteAccess(writer.getOwner(), ob.referenz)) {
            ob.setOwnerSession(null);
            ob.otherSessions.add(0, writer);
            sendTicketAccessChangedEvent(ob.bunId);
        }
    }

    @Override
    public TicketAccessInformations getTicketAccessInformations(int ticketId) {
        return theOpenedTickets.get(aufIdToBunId(ticketId));
    }


    private class OpenedBuendel implements TicketAccessInformations {
        private final int bunId;
        private ClientSession ownerSession;
        private ArrayList<ClientSession> otherSessions = new ArrayList<>();
        private TicketVO referenz;

        private OpenedBuendel(int bunId) {
            this.bunId = bunId;
        }

        /**
         * set the owner session of this buendel.
         *
         * @param userSession new session
         */
        private void setOwnerSession(ClientSession userSession) {
            if (userSession != null) {
                // Only a reader (index of 1 or more) is taken out of the reader list. Passing null
                // demotes the owner without adding it anywhere.
                boolean exists = existsInBundle(userSession) > 0;
                if (exists) {
                    otherSessions.remove(userSession);
                }
            }
            this.ownerSession = userSession;
        }

        /**
         * add a session conform request to buendel
         *
         * @param userSession The current session
         * @param request
         *            REQUEST_READ: add to order as only readable<br>
         *            REQUEST_WRITE: add to order as writeable ONLY<br>
         *            REQUEST_WRITE_OR_READ: add to if writeable else to order as readable
         * @return true if written to buendel
         */
        private boolean addSession(ClientSession userSession, int request) {
            boolean isOwner = ownerSession == userSession;
            boolean changed = false;
            // Applies to both REQUEST_WRITE and REQUEST_WRITE_OR_READ. Ownership is granted only
            // while nobody owns the bundle and the user may write the ticket.
            if ((request & REQUEST_WRITE) > 0 && ownerSession == null
                    && checkWriteAccess(userSession.getOwner(), referenz)) {
                isOwner = true;
                changed = true;
                setOwnerSession(userSession);
            } else if (request == REQUEST_READ && existsInBundle(userSession) < 1) {
                otherSessions.add(userSession);
                if (isOwner) { // we have to demote the former owner
                    setOwnerSession(null);
                }
                changed = true;
            } else if (request == REQUEST_WRITE_OR_READ && existsInBundle(userSession) == -1) {
                otherSessions.add(userSession);
                changed = true;
            }
            // no owner yet: promote a reader with write access
            if (request == REQUEST_WRITE_OR_READ && ownerSession == null && otherSessions != null) {
                // The first reader with write access becomes the owner.
                for (int i = 0; i < otherSessions.size(); i++) {
                    final ClientSession session = otherSessions.get(i);
                    if (session != null && checkWriteAccess(session.getOwner(), referenz)) {
                        changed = true;
                        setOwnerSession(session);
                        break;
                    }
                }
            }

            if (changed) {
                // The read marking is applied only when the caller did not end up as owner. It
                // covers all current readers.
                if (!isOwner) {
                    SetTicketReadAfterAccess.setTicketReadIfReadAccessedBySupporter(
                            bunId, otherSessions.stream()
                                    .filter(Objects::nonNull)
                                    .map(cs -> cs.getOwner().getID())
                                    .collect(Collectors.toList()));
                }
                sendTicketAccessChangedEvent(bunId);
            }

            return isOwner;
        }

        /**
         * Check if session exists in bundle session list.
         *
         * @param userSession The current session
         * @return 0 if owner <br>
         *         1,... if reader <br>
         *         -1 if not exists
         */
        private int existsInBundle(ClientSession userSession) {
            // userSession must not be null, because equals is called on it.
            if (userSession.equals(ownerSession)) {
                return 0;
            } else if (otherSessions != null) {
                int index = otherSessions.indexOf(userSession);
                if (index > -1) {
                    // Reader positions are shifted by one, so 0 can only mean the owner. For
                    // example, list index 2 is returned as 3.
                    index++;
                }
                return index;
            }
            return -1;
        }

        /**
         * remove a session from the buendel, both as owner and as reader.
         *
         * @param sessionToRemove - session to remove
         * @return true bundel has changed. E.g. send notification.
         */
        private boolean removeSession(ClientSession sessionToRemove) {
            boolean changed = false;
            // A session can be both owner and reader after a demotion, so both places are checked.
            if (sessionToRemove.equals(ownerSession)) {
                setOwnerSession(null);
                changed = true;
            }
            if (otherSessions != null && otherSessions.remove(sessionToRemove)) {
                changed = true;
            }
            return changed;
        }

        /**
         * Check all sessions is alive. If session is closed remove it.
         */
        private void checkSessions() {
            boolean changed = false;
            if (ownerSession != null
                    && ownerSession.isClosed()) {
                setOwnerSession(null);
                changed = true;
            }
            if (otherSessions != null) {
                // Runs backwards so that remove(i) does not skip the next element.
                for (int i = otherSessions.size() - 1; i >= 0; i--) {
                    ClientSession clientSession = otherSessions.get(i);
                    if (clientSession == null || clientSession.isClosed()) {
                        otherSessions.remove(i);
                        changed = true;
                    }
                }
            }

            if (changed) {
                sendTicketAccessChangedEvent(bunId);
            }
        }

        /**
         * get session object from session list
         *
         * @param index index of session object
         * @return Session object, if nothing found returns null
         */
        private ClientSession getSession(int index) {
            // Index 0 is the owner, and an index i greater than 0 maps to reader i-1. Without an
            // owner, index i maps to reader i.
            if (index == 0) {
                if (ownerSession != null) {
                    return ownerSession;
                } else {
                    index = 0; // den naechsten
                }
            }
            if (ownerSession != null) {
                index--;
            }
            if (otherSessions != null && otherSessions.size() > index) {
                return otherSessions.get(index);
            }
            return null;
        }

        /**
         * determine how many sessions occupy this buendel
         *
         * @return count of owner and reader sessions
         */
        private int occupantsCount() {
            int count = (ownerSession != null ? 1 : 0);
            if (otherSessions != null) {
                count += otherSessions.size();
            }
            return count;
        }

        @Override
        public boolean isInTicket(int sessionId) {
            if (ownerSession != null && ownerSession.getSessionID() == sessionId) {
                return true;
            } else if (otherSessions != null) {
                for (int i = 0; i < otherSessions.size(); i++) {
                    ClientSession clientSession = otherSessions.get(i);
                    if (clientSession != null && clientSession.getSessionID() == sessionId) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public String getTicketOwnerName() {
            if (ownerSession != null) {
                return ownerSession.getOwner().getDisplayName();
            } else {
                return "";
            }
        }

        /**
         * Get the session id of the owner
         *
         * @return session id of the owner if not got zero
         */
        @Override
        public int getTicketOwnerSessionId() {
            // A closed owner reports 0, just like no owner.
            if (ownerSession != null && !ownerSession.isClosed()) {
                return ownerSession.getSessionID();
            }
            return 0;
        }
    }

    @Override
    public void accessTicketRead(String clientID, int ticket) {
        ClientSession session = findOrCreateClientSessionForCurrentUser(clientID);
        buendelAccess(session, ticket, REQUEST_READ);
        // Recounts after the access, so a session that ended up in no bundle is dropped at once.
        updateSessionOpenedTicketsCountAndDropIfZero(clientID, session);
    }

    @Override
    public boolean accessTicketWrite(String clientID, int ticket) {
        ClientSession session = findOrCreateClientSessionForCurrentUser(clientID);
        boolean writeAccess = buendelAccess(session, ticket, REQUEST_WRITE);
        updateSessionOpenedTicketsCountAndDropIfZero(clientID, session);
        return writeAccess;
    }

    @Override
    public synchronized void leaveTickets(String clientID, int... tickets) {
        // A client without a registered session has nothing to leave.
        ClientSession session = pureClientSessions.get(clientID);
        if (session == null) {
            return;
        }

        for (int ticket : tickets) {
            int bunId = aufIdToBunId(ticket);
            OpenedBuendel ob = theOpenedTickets.get(bunId);
            if (ob != null) {
                // Closed sessions are dropped before removing this one, so the emptiness check
                // below sees current occupants.
                ob.checkSessions();
                boolean changed = ob.removeSession(session);
                if (ob.occupantsCount() == 0) {
                    theOpenedTickets.remove(bunId);
                }
                if (changed) {
                    sendTicketAccessChangedEvent(bunId);
                }
            }
        }
        updateSessionOpenedTicketsCountAndDropIfZero(clientID, session);
    }

    private void updateSessionOpenedTicketsCountAndDropIfZero(String clientID, ClientSession session) {
        // Counts the bundles where the session is owner or reader.
        session.setCountOfOpenOrders((int) theOpenedTickets.getValueList().stream()
                .filter(ob -> ob.existsInBundle(session) != -1).count());
        if (session.getCountOfOpenOrders() == 0) {
            // After removal, the next access by this client id creates a new session.
            pureClientSessions.remove(clientID);
        }
    }

    @Override
    public void leaveAllTickets(String clientID) {
        // Passes the current bundle keys as ticket ids.
        leaveTickets(clientID, theOpenedTickets.getAllKeys());
    }

    @Override
    public TicketAccessInfo getTicketAccessInfo(int ticketID) {
        return getTicketAccessInfo_BunID(aufIdToBunId(ticketID));
    }

    private TicketAccessInfo getTicketAccessInfo_BunID(int bunId) {
        OpenedBuendel cache = theOpenedTickets.get(bunId);
        if (cache == null) {
            return null;
        }
        TicketAccessInfo.TicketAccessor writeSession = cache.ownerSession == null ? null : createTicketAccessor(cache.ownerSession);
        // Copies the readers before building the result, so later changes to the bundle do not
        // affect it.
        ArrayList<ClientSession> otherSessions = new ArrayList<>(cache.otherSessions);
        List<TicketAccessInfo.TicketAccessor> readSessions = otherSessions.stream().filter(Objects::nonNull)
                .map(this::createTicketAccessor)
                .collect(Collectors.toList());
        return new TicketAccessInfo(writeSession, readSessions);
    }

    @Override
    public void addTicketAccessChangedListener(TicketAccessChangedListener listener) {
        eventDispatcher.registerListener(listener);
    }

    @Override
    public void removeTicketAccessChangedListener(TicketAccessChangedListener listener) {
        eventDispatcher.unregisterListener(listener);
    }


    /**
     * Looks up existing {@link ClientSession} or creates a new one for a pure
     * JS client. This method will never return {@code null}!
     *
     * @param clientID
     *            the id of the client in the session
     * @return the existing or a newly created client session
     */
    @Nonnull
    private ClientSession findOrCreateClientSessionForCurrentUser(@Nonnull String clientID) {
        ClientSession session = pureClientSessions.get(clientID);
        if (session == null) {
            // The new session belongs to the user who is current at the time of the call.
            session = ClientSession.create(UserManager.getInstance().getCurrentUserAccount(), clientID);
            pureClientSessions.put(clientID, session);
        }
        return session;
    }

    private TicketAccessInfo.TicketAccessor createTicketAccessor(ClientSession session) {
        return new TicketAccessInfo.TicketAccessor(session.getOwner().getID(), session.getSessionID(),
                session.getOwner().getDisplayName(), session.getClientID());
    }

    private void sendTicketAccessChangedEvent(int bunId) {
        TicketAccessChangedEvent event = new TicketAccessChangedEvent(bunId,
                getTicketAccessInfo_BunID(bunId));
        eventDispatcher.dispatchEvent(listener -> {
            // An exception from a listener is logged instead of propagating out of the method that
            // changed the bundle.
            try {
                listener.ticketAccessChanged(event);
            } catch (Exception ex) {
                HDLogger.error(ex);
            }
        });
    }
}
