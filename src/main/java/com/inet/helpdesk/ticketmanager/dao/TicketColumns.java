/*
 * Maps each ticket and step attribute or field that has a column of its own to its table, its
 * column name and the conversion of its value. TicketReadDAO walks TICKET and STEP to read every
 * mapped column of a row. TicketWriteDAO looks fields up in them, groups ticket columns by table
 * into one UPDATE per table, and sends fields that are not in the maps to the JSON tables. Both
 * maps are filled once in the static initializer and wrapped unmodifiable, so they are shared
 * read-only state.
 */
package com.inet.helpdesk.ticketmanager.dao;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.StorageLocationInfo.DbTable;
import com.inet.usersandgroups.api.Field;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where the attributes and fields of tickets and steps that have a column of their own are kept: tblAuftraege (the
 * ticket), tblBuendel (the row of the ticket's own id) and tblRealisierung (the step).
 */
final class TicketColumns
{
    /**
     * A column of a table with the conversion of its value.
     */
    static final class Column
    {
        /**
         * Null marks a step column: TicketReadDAO.tableName turns null into tblRealisierung, and
         * TicketWriteDAO keys BUNDLES rows by BunID and any other table by AufID.
         */
        private final DbTable    table;

        /**
         * Used as is, both as the ResultSet column label and in the SET clause built by
         * TicketWriteDAO.update, so it must match the database column exactly.
         */
        private final String     name;

        /**
         * Its read and write carry the value between JDBC and the field in both directions, so a
         * wrong type here breaks reads and writes alike.
         */
        private final ColumnType type;

        /**
         * Private, so columns come only from the static initializer below.
         */
        private Column( DbTable table, String name, ColumnType type )
        {
            this.table = table;
            this.name = name;
            this.type = type;
        }

        /**
         * @return the table, null for tblRealisierung
         */
        DbTable getTable()
        {
            return table;
        }

        /**
         * @return the column name
         */
        String getName()
        {
            return name;
        }

        /**
         * @return the conversion of the value
         */
        ColumnType getType()
        {
            return type;
        }
    }

    /** The ticket attributes and fields in a column of their own, in the order the columns are written. */
    static final Map<Field<?>, Column> TICKET;

    /** The step attributes and fields in a column of their own. */
    static final Map<Field<?>, Column> STEP;

    static
    {
        // LinkedHashMap keeps the order of put, which is the order getTicket reads the columns in;
        // putting a field a second time would replace its earlier column.
        Map<Field<?>, Column> t = new LinkedHashMap<>();
        // tblBuendel, the row with the ticket's own id
        t.put( Tickets.ATTRIBUTE_STATUS_ID, new Column( DbTable.BUNDLES, "Status", ColumnType.INT ) );
        // LastEditorID and LastChangedByID are also named literally in getTicketIDsReferencingUser
        // and removeUserReferences, so renaming them here alone leaves those queries on the old
        // names.
        t.put( Tickets.ATTRIBUTE_LAST_EDITOR_GUID, new Column( DbTable.BUNDLES, "LastEditorID", ColumnType.USER ) );
        t.put( Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID, new Column( DbTable.BUNDLES, "LastChangedByID", ColumnType.USER ) );
        t.put( Tickets.ATTRIBUTE_LAST_CHANGED, new Column( DbTable.BUNDLES, "LastModified", ColumnType.DATE ) );
        t.put( Tickets.ATTRIBUTE_SUM_TIME, new Column( DbTable.BUNDLES, "SummeZeit", ColumnType.INT ) );
        t.put( Tickets.ATTRIBUTE_ATTACHMENTS, new Column( DbTable.BUNDLES, "Anlagen", ColumnType.BOOL ) );
        t.put( Tickets.ATTRIBUTE_AUTOESCALATED, new Column( DbTable.BUNDLES, "AutoEskaliert", ColumnType.BOOL ) );
        t.put( Tickets.ATTRIBUTE_CLOSE_DATE, new Column( DbTable.BUNDLES, "AbschlussDatum", ColumnType.DATE ) );
        t.put( Tickets.ATTRIBUTE_ESCALATION_LIGHT, new Column( DbTable.BUNDLES, "EskalationsAmpel", ColumnType.ESCALATION_LIGHT ) );
        // The seven custom fields are plain strings in the tblBuendel row whose BunID is the
        // ticket's own id.
        t.put( Tickets.FIELD_CUSTOM_1, new Column( DbTable.BUNDLES, "BunFeld1", ColumnType.STRING ) );
        t.put( Tickets.FIELD_CUSTOM_2, new Column( DbTable.BUNDLES, "BunFeld2", ColumnType.STRING ) );
        t.put( Tickets.FIELD_CUSTOM_3, new Column( DbTable.BUNDLES, "BunFeld3", ColumnType.STRING ) );
        t.put( Tickets.FIELD_CUSTOM_4, new Column( DbTable.BUNDLES, "BunFeld4", ColumnType.STRING ) );
        t.put( Tickets.FIELD_CUSTOM_5, new Column( DbTable.BUNDLES, "BunFeld5", ColumnType.STRING ) );
        t.put( Tickets.FIELD_CUSTOM_6, new Column( DbTable.BUNDLES, "BunFeld6", ColumnType.STRING ) );
        t.put( Tickets.FIELD_CUSTOM_7, new Column( DbTable.BUNDLES, "BunFeld7", ColumnType.STRING ) );
        t.put( Tickets.FIELD_TARGET_TIME, new Column( DbTable.BUNDLES, "SollZeit", ColumnType.INT ) );
        // tblAuftraege
        t.put( Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID, new Column( DbTable.TICKETS, "AnfReaID", ColumnType.INT ) );
        // Columns from here on are in tblAuftraege and are updated with WHERE AufID = the ticket
        // id.
        t.put( Tickets.ATTRIBUTE_DISPATCHING_REA_STEP_ID, new Column( DbTable.TICKETS, "AutorisierenReaID", ColumnType.INT ) );
        t.put( Tickets.ATTRIBUTE_INQUIRY_DATE, new Column( DbTable.TICKETS, "AnfrageDatum", ColumnType.DATE ) );
        t.put( Tickets.ATTRIBUTE_EMAIL_EINGANG, new Column( DbTable.TICKETS, "EmailEingang", ColumnType.STRING ) );
        t.put( Tickets.ATTRIBUTE_WORKFLOW_ID, new Column( DbTable.TICKETS, "WorkflowID", ColumnType.INT ) );
        t.put( Tickets.ATTRIBUTE_WORKFLOW_START_DATE, new Column( DbTable.TICKETS, "WorkflowStart", ColumnType.DATE ) );
        t.put( Tickets.ATTRIBUTE_ESCALATION_TIME, new Column( DbTable.TICKETS, "EskalationZeit", ColumnType.DATE ) );
        t.put( Tickets.ATTRIBUTE_ITIL_COUNT, new Column( DbTable.TICKETS, "ItiCount", ColumnType.INT ) );
        t.put( Tickets.ATTRIBUTE_WIEDERVORLAGEDATE, new Column( DbTable.TICKETS, "Wiedervorlage", ColumnType.DATE ) );
        t.put( Tickets.ATTRIBUTE_TERMINVEREINBARUNG, new Column( DbTable.TICKETS, "TerminVereinbarung", ColumnType.DATE ) );
        t.put( Tickets.FIELD_DEADLINE, new Column( DbTable.TICKETS, "DeadlineZeit", ColumnType.DATE ) );
        t.put( Tickets.FIELD_RESOURCE_GUID, new Column( DbTable.TICKETS, "ResID", ColumnType.RESOURCE ) );
        t.put( Tickets.FIELD_ITIL_ID, new Column( DbTable.TICKETS, "ItiID", ColumnType.INT ) );
        t.put( Tickets.FIELD_CLASSIFICATION_ID, new Column( DbTable.TICKETS, "KlaID", ColumnType.INT ) );
        t.put( Tickets.FIELD_PRIORITY_ID, new Column( DbTable.TICKETS, "PriID", ColumnType.INT ) );
        t.put( Tickets.FIELD_SUBJECT, new Column( DbTable.TICKETS, "DerBetreff", ColumnType.STRING ) );
        t.put( Tickets.FIELD_IDENTIFIER, new Column( DbTable.TICKETS, "spezFeld", ColumnType.STRING ) );
        t.put( Tickets.FIELD_CATEGORY_ID, new Column( DbTable.TICKETS, "BetID", ColumnType.INT ) );
        // UsrID is also named literally in the user-reference query and in removeUserReferences.
        t.put( Tickets.FIELD_OWNER_GUID, new Column( DbTable.TICKETS, "UsrID", ColumnType.USER ) );
        t.put( Tickets.FIELD_ANNOTATION, new Column( DbTable.TICKETS, "Bemerkung", ColumnType.STRING ) );
        // A ticket field missing from this map is not lost: updateTicket writes links and bundle
        // id specially and every other field as JSON to tblTicketFields.
        TICKET = Collections.unmodifiableMap( t );

        // Step columns carry a null table; the step writes name tblRealisierung directly and key
        // it by ReaID.
        Map<Field<?>, Column> s = new LinkedHashMap<>();
        // AktID is also read directly by readStepRow to look up the action label.
        s.put( ReaStepVO.ATTRIBUTE_ACTION_ID, new Column( null, "AktID", ColumnType.INT ) );
        s.put( ReaStepVO.ATTRIBUTE_BUN_ID, new Column( null, "BunID", ColumnType.INT ) );
        // OrgBunID and BunID are the columns getReaStepsForTicket filters on, so they must stay
        // integers here.
        s.put( ReaStepVO.ATTRIBUTE_ORG_BUN_ID, new Column( null, "OrgBunID", ColumnType.INT ) );
        s.put( ReaStepVO.ATTRIBUTE_HOURLY_RATE, new Column( null, "Stundensatz", ColumnType.DOUBLE ) );
        s.put( ReaStepVO.ATTRIBUTE_LUMP_SUM, new Column( null, "Pauschale", ColumnType.DOUBLE ) );
        s.put( ReaStepVO.ATTRIBUTE_RES_ID, new Column( null, "RessID", ColumnType.INT ) );
        s.put( ReaStepVO.ATTRIBUTE_USER_ID, new Column( null, "UserID", ColumnType.USER ) );
        // getReaStepsForTicket compares bundleVisible with 1, so BOOL has to store true as 1 for
        // bundle steps to show.
        s.put( ReaStepVO.ATTRIBUTE_BUNDLE_VISIBLE, new Column( null, "bundleVisible", ColumnType.BOOL ) );
        s.put( ReaStepVO.FIELD_DESC, new Column( null, "Description", ColumnType.STRING ) );
        s.put( ReaStepVO.FIELD_EMAIL_AN, new Column( null, "EmailAn", ColumnType.STRING ) );
        s.put( ReaStepVO.FIELD_EMAIL_CC, new Column( null, "EmailCC", ColumnType.STRING ) );
        s.put( ReaStepVO.FIELD_EMAIL_BCC, new Column( null, "EmailBCC", ColumnType.STRING ) );
        s.put( ReaStepVO.FIELD_EMAIL_IN, new Column( null, "EmailIn", ColumnType.STRING ) );
        s.put( ReaStepVO.FIELD_USER_DISPLAY_NAME, new Column( null, "DisplayName", ColumnType.STRING ) );
        // insertReaStep writes only the attributes mapped here; updateReaStep writes processing
        // time to StartZeit/EndZeit, skips the action label and sends other unmapped fields as
        // JSON to tblReaStepFields.
        STEP = Collections.unmodifiableMap( s );
    }

    /**
     * A holder of constants, never instantiated.
     */
    private TicketColumns()
    {
    }
}
