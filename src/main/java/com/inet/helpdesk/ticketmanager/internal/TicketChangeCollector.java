package com.inet.helpdesk.ticketmanager.internal;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSlaveForEnduser;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAO;
import com.inet.helpdesk.ticketmanager.search.TicketDataForIndexingVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Collects the change information for tickets that will be changed soon.
 * The data for before changes is collected at the following times:
 *   - <b>instantiation:</b> immediately (== data collected before) for the passed ticket
 *   - <b>{@link #collectChangedTicket(int)}:</b> immediately and only if the ticket ID is new to the collector
 *     (all tickets that belong to the ID's bundle will be collected, too)
 *   - <b>{@link #collectChanges()}:</b> immediately and collected after data
 * The appropriate changed tickets are created by {@link #collectChanges()}, that should be called
 * after all adjustments have been done to the tickets.
 */
public class TicketChangeCollector {

    private final TicketReadDAO readDAO;
    /**
     * Insertion order sets the order of the results. Each ID appears once.
     */
    private final List<Integer> changedTicketIDs;

    private final Map<Integer, TicketVO> ticketsBefore = new HashMap<>();

    /**
     * A missing key means no step of that ticket changed, so the event gets an empty set. A null
     * value means all steps may be affected. A set lists the specific affected step IDs.
     */
    private final Map<Integer, Set<Integer>> stepsAffectedByChangePerTicket = new HashMap<>();

    // if this flag is set: we always collect the step texts for the full ticket instead
    // of only the step texts affected by any step updates
    private final boolean withAllStepTexts;
    /**
     * Before-texts are filled when a ticket is collected only if withAllStepTexts is set.
     * Otherwise they are filled by the first markUpdatedReaStep for that ticket.
     */
    private final Map<Integer, Collection<ReaStepTextVO>> stepTextsBefore = new HashMap<>();

    /**
     * Once true for a ticket, both the before and after snapshots hold all of its step texts.
     */
    private final Map<Integer, Boolean> ticketHasReaStepUpdate = new HashMap<>();

    private TicketChangeCollector(TicketReadDAO readDAO, TicketVO ticket, boolean withAllStepTexts) {
        if (readDAO == null) {
            throw new IllegalArgumentException("readDAO must not be null");
        }
        this.readDAO = readDAO;
        this.withAllStepTexts = withAllStepTexts;
        changedTicketIDs = new ArrayList<>();
        if (ticket != null) {
            // Only the ID is used; the data is re-read through the DAO rather than taken from the
            // passed object.
            collectChangedTicket(ticket.getID());
        }
    }

    /**
     * Constructs the collector instance and collects data for the passed ticket.
     * @param readDAO DAO object to be used to read the ticket from the database
     * @param ticket ticket for which data is collected in any case and saves its ID as changed ticket ID
     * @param withAllStepTexts true to force to collect all step data from the ticket; otherwise only
     *        affected steps are collected
     * @return the instance
     */
    public static TicketChangeCollector start(TicketReadDAO readDAO, TicketVO ticket, boolean withAllStepTexts) {
        // Checked here because the private constructor also accepts null for the other factory.
        if (ticket == null) {
            throw new IllegalArgumentException("ticket must not be null");
        }
        return new TicketChangeCollector(readDAO, ticket, withAllStepTexts);
    }

    /**
     * Constructs the collector instance without initial data.
     * This should be used for cases where we don't have a ticket object but still want to store his ID
     * as a changed ticket ID which may be not collected as early as possible.
     * @param readDAO DAO object to be used to read the ticket from the database
     * @param withAllStepTexts true to force to collect all step data from the ticket; otherwise only
     *        affected steps are collected
     * @return the instance
     */
    public static TicketChangeCollector start(TicketReadDAO readDAO, boolean withAllStepTexts) {
        return new TicketChangeCollector(readDAO, null, withAllStepTexts);
    }

    /**
     * Collects the before data for a new changed ticket by ID.
     * If the changed ticket belongs to a bundle all child tickets will be collected, too.
     * Checks if the ID is already set as changed ID and works only for new IDs.
     * Otherwise nothing happens.
     * @param ticketID ID for the new ticket
     */
    public void collectChangedTicket(int ticketID) {
        // Before data is taken only on the first call for an ID, so it reflects the earliest state
        // seen.
        if (changedTicketIDs.contains(ticketID)) {
            return;
        }
        // Expects an existing ticket, because the result is dereferenced immediately.
        TicketVOSingle ticket = readDAO.getTicket(ticketID);
        List<Integer> newIds;
        if (ticket.isUnbundled()) {
            newIds = Collections.singletonList(ticket.getID());
        } else {
            // Every ticket of the bundle gets before data now, since changes to one bundle member
            // can show up in the others.
            newIds = readDAO.getTicketIDsForBundleID(ticket.getBundleID());
        }
        for (Integer newID : newIds) {
            if (changedTicketIDs.contains(newID)) {
                continue;
            }
            changedTicketIDs.add(newID);
            // False: affected step texts are not read here. Steps marked later were either added,
            // so they have no before text, or updated, which triggers a full snapshot.
            collectData(newID, ticketsBefore, stepTextsBefore, false);
        }
    }

    /**
     * Adds created ticket as changed ticket.
     * @param ticketID ID for the new ticket
     */
    public void collectNewCreatedTicket(int ticketID) {
        // A created ticket gets no before data, so its result pair has null before data.
        if (changedTicketIDs.contains(ticketID)) {
            return;
        }
        changedTicketIDs.add(ticketID);
    }

    /**
     * Marks that a REA step was added to a ticket, so the added step is taken into account as affected step.
     * @param ticketID ID for the ticket that has a new step
     * @param stepID ID for the newly added step
     */
    public void markAddedReaStep(int ticketID, int stepID) {
        markAffectedReaStep(ticketID, stepID);
    }

    /**
     * Marks that a REA step of a ticket was changed. The step is remembered as affected step and
     * all step texts of the ticket will be read.
     * @param ticketID ID for the ticket that has an updated step
     * @param stepID ID for the updated step
     */
    public void markUpdatedReaStep(int ticketID, int stepID) {
        // we will read all step texts for the ticket anyways, so we can skip any explicit reading for affected step texts
        markAffectedReaStep(ticketID, stepID);
        // The first update for a ticket snapshots all its step texts as before data. This must
        // happen before the step is changed, or the snapshot would already hold the new text.
        if (!withAllStepTexts && !ticketHasReaStepUpdate.getOrDefault(ticketID, false)) {
            ticketHasReaStepUpdate.put(ticketID, true);
            Collection<ReaStepTextVO> reaStepTexts = readDAO.getReaStepTextsForTicket(ticketID).values();
            stepTextsBefore.put(ticketID, reaStepTexts);
        }
    }

    /**
     * Internal methods to store a dirty step for a ticket.
     * @param ticketID ID for the ticket that has a changed step
     * @param stepID ID for the changed step
     */
    private void markAffectedReaStep(int ticketID, int stepID) {
        if (!changedTicketIDs.contains(ticketID)) {
            logThatCollectorIsCalledWithIdOfUnmarkedTicket(ticketID);
            return;
        }
        // Creates the set only when the key is absent. An existing null (all steps affected) must
        // stay null, so later single-step marks do not narrow it.
        if (!stepsAffectedByChangePerTicket.containsKey(ticketID)) {
            stepsAffectedByChangePerTicket.put(ticketID, new HashSet<>());
        }
        // may be null if we don't remember single changed steps that are affected
        Set<Integer> affectedStepIDs = stepsAffectedByChangePerTicket.get(ticketID);
        if (affectedStepIDs != null) {
            stepsAffectedByChangePerTicket.get(ticketID).add(stepID);
        }
    }

    /**
     * Allows to inform the collector that for a ticket all steps may be affected
     * (e.g. if a step was removed from a ticket and we can't exactly define which steps are removed.)
     * @param ticketID ID for the ticket that has a removed step
     */
    public void markThatAllReaStepsMayBeAffected(int ticketID) {
        if (!changedTicketIDs.contains(ticketID)) {
            logThatCollectorIsCalledWithIdOfUnmarkedTicket(ticketID);
            return;
        }
        // Overrides any collected step IDs. Later markAffectedReaStep calls keep it null.
        stepsAffectedByChangePerTicket.put(ticketID, null);
    }

    private void logThatCollectorIsCalledWithIdOfUnmarkedTicket(int ticketID) {
        // A Throwable is logged so the debug output carries the caller's stack trace.
        HDLogger.debug(
                new Throwable(String.format("TicketChangeCollector is called with ID of ticket that was not marked beforehand as \"changed\": TicketID = \"%d\"",
                        ticketID)));
    }

    /**
     * Collect the change results for all tickets known to the collector until now.
     * @return the tickets for event and for indexing, inside the result objects the tickets are grouped as before/after data pair.
     *         A ticket that has neither before nor after data will not have a data pair.
     */
    public TicketChangeCollectorResult collectChanges() {
        Map<Integer, TicketVO> ticketsAfter = new HashMap<>();
        Map<Integer, Collection<ReaStepTextVO>> stepTextsAfter = new HashMap<>();
        // After data is read for every known ID, including newly created tickets.
        collectData(changedTicketIDs, ticketsAfter, stepTextsAfter);

        List<TicketDataForIndexingVO.TicketDataForIndexingVOPair> dataForIndexing = new ArrayList<>();
        List<ChangedTicketVO> dataForEvent = new ArrayList<>();
    	boolean includeAffectedStepIDs = true;
        for (Integer ticketID : changedTicketIDs) {
            TicketVO ticketBefore = ticketsBefore.get(ticketID);
            TicketVO ticketAfter = ticketsAfter.get(ticketID);
            // This happens when a ticket, or the master of a slave ticket, could not be loaded at
            // either time.
            if (ticketBefore == null && ticketAfter == null) {
                continue;
            }
            TicketDataForIndexingVO dataBefore = ticketBefore == null ? null : new TicketDataForIndexingVO(ticketBefore, stepTextsBefore.getOrDefault(ticketID, Collections.emptySet()));
            TicketDataForIndexingVO dataAfter = ticketAfter == null ? null : new TicketDataForIndexingVO(ticketAfter, stepTextsAfter.getOrDefault(ticketID, Collections.emptySet()));
            TicketDataForIndexingVO.TicketDataForIndexingVOPair pair = new TicketDataForIndexingVO.TicketDataForIndexingVOPair(dataBefore, dataAfter);
            dataForIndexing.add(pair);
            Set<Integer> stepIDs = null;
            if (includeAffectedStepIDs) {
                // Null and empty differ here. Null tells the event that any step may be affected;
                // empty means none.
                if (stepsAffectedByChangePerTicket.containsKey(ticketID)) {
                    // may be still null if we really don't know which steps are affected
                    stepIDs = stepsAffectedByChangePerTicket.get(ticketID);
                } else {
                    stepIDs = Collections.emptySet();                	
                }
            }
            ChangedTicketVO changedTicket = new ChangedTicketVO(ticketBefore, ticketAfter, stepIDs);
            dataForEvent.add(changedTicket);
        }

        return new TicketChangeCollectorResult(dataForIndexing, dataForEvent);
    }

    /**
     * Collects all data for the given ticket IDs and updates/enhances the maps
     * @param ticketIDs
     * @param ticketMap the map to get the TicketVO objects for ticketID as key
     * @param stepTextMap the map to get the ReaStepTextVO collection for ticketID as key
     */
    private void collectData(List<Integer> ticketIDs,
                             Map<Integer, TicketVO> ticketMap,
                             Map<Integer, Collection<ReaStepTextVO>> stepTextMap) {
        for (int ticketID : ticketIDs) {
            collectData(ticketID, ticketMap, stepTextMap, true);
        }
    }

    /**
     * Collects ticket data. Without a step update and without all step texts, only the texts of the
     * affected steps are read and only if requested.
     * @param ticketID
     * @param ticketMap the map to get the TicketVO objects for ticketID as key
     * @param stepTextMap the map to get the ReaStepTextVO collection for ticketID as key
     * @param includeAffectedReaStepTexts
     */
    private void collectData(int ticketID,
                             Map<Integer, TicketVO> ticketMap,
                             Map<Integer, Collection<ReaStepTextVO>> stepTextMap,
                             boolean includeAffectedReaStepTexts) {
        TicketVO ticket = loadTicketData(readDAO, ticketID);
        ticketMap.put(ticketID, ticket);
        // Without full-text mode, only the marked step texts are read. If the set is absent or
        // null (all affected), no step texts are read at all.
        if (!withAllStepTexts && !ticketHasReaStepUpdate.getOrDefault(ticketID, false)) {
            if (includeAffectedReaStepTexts) {
                Set<Integer> stepIDs = stepsAffectedByChangePerTicket.get(ticketID);
                if (stepIDs != null) {
                    List<ReaStepTextVO> reaStepTexts = readDAO.getReaStepTexts(new ArrayList<>(stepIDs));
                    stepTextMap.put(ticketID, reaStepTexts);
                }
            }
        } else {
            Collection<ReaStepTextVO> reaStepTexts = readDAO.getReaStepTextsForTicket(ticketID).values();
            stepTextMap.put(ticketID, reaStepTexts);
        }
    }

    /**
     * Static implementation for ticket load. This is used to produce the same ticket data
     * as in the ticket page.
     * @param readDAO {@link TicketReadDAO} to read the ticket
     * @param ticketID ID for the ticket to load
     * @return the loaded ticket or null if not found
     */
    public static TicketVO loadTicketData(TicketReadDAO readDAO, int ticketID) {
        TicketVOSingle ticket = readDAO.getTicket(ticketID);

        // A slave ticket is merged with its master so the values match the ticket page. If the
        // master is missing, the ticket is treated as not found.
        if (ticket != null && ticket.isSlaveInBundle()) {
            // load the ticket data in the form as we want to have it in the ticket-page,
            // especially for bundle tickets the actual values are in the master ticket.
            TicketVOSingle master = readDAO.getTicket(ticket.getBundleID());
            if (master == null) {
                return null;
            }

            return TicketVOSlaveForEnduser.create(ticket, master);
        }

        return ticket;
    }

    /**
     * Contains/holds the results of a {@link TicketChangeCollector} instance.
     * Lists in the result shouldn't be null.
     */
    public static class TicketChangeCollectorResult {
        /**
         * The lists are stored as passed, not copied.
         */
        private List<TicketDataForIndexingVO.TicketDataForIndexingVOPair> dataForIndexing;
        private List<ChangedTicketVO> dataForEvent;

        public TicketChangeCollectorResult(@Nonnull List<TicketDataForIndexingVO.TicketDataForIndexingVOPair> dataForIndexing,
                                           @Nonnull List<ChangedTicketVO> dataForEvent) {
            super();
            this.dataForIndexing = dataForIndexing;
            this.dataForEvent = dataForEvent;
        }

        public List<TicketDataForIndexingVO.TicketDataForIndexingVOPair> getDataForIndexing() {
            return dataForIndexing;
        }

        public List<ChangedTicketVO> getDataForEvent() {
            return dataForEvent;
        }
    }
}
