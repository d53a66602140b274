/*
 * Before a group of the resource type is deleted, clears that resource from its tickets and tells
 * the ticket listeners. The handler takes the numeric resource id of the group, registers each
 * ticket that has it with a TicketChangeCollector, then sets ResID to NULL for all of them in one
 * update on the same connection. Only after that succeeds are the collected changes fired as
 * events. Groups of other types, groups without a resource id, and servers without a
 * ConnectionFactory are left alone.
 */
package com.inet.helpdesk.usersandgroups.ui;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.ticketmanager.TicketManipulatorInternal;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAO;
import com.inet.helpdesk.ticketmanager.internal.TicketChangeCollector;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.GroupDeletionHandler;

/**
 * Before a resource is deleted in the user and group manager, the tickets assigned to it lose it: their resource
 * is cleared and the ticket listeners are told of the change. (Its members lose it with the group itself.)
 */
public class ResourceGroupDeletionHandler implements GroupDeletionHandler
{
    @Override
    public void beforeGroupDeleted( UserGroupInfo group, Map<String, String> options )
    {
        // Groups of other types get null here, so they share the early return below.
        Integer resID = group.getType() == HDUsersAndGroups.RESOURCE ? group.getValue( HDUsersAndGroups.RES_FIELD_ID ) : null;
        // Without a registered ConnectionFactory there is no database to update.
        if( resID == null || ServerPluginManager.getInstance().get( ConnectionFactory.class ).isEmpty() )
        {
            return;
        }
        // The collector must exist before the tickets are read so each one can be registered with
        // it ahead of the update.
        TicketChangeCollector collector = TicketChangeCollector.start( new TicketReadDAO(), false );
        try( Connection con = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ).getConnection() )
        {
            try( PreparedStatement st = con.prepareStatement( "SELECT AufID FROM tblAuftraege WHERE ResID = ?" ) )
            {
                st.setInt( 1, resID.intValue() );
                try( ResultSet rs = st.executeQuery() )
                {
                    // The tickets are registered before the update: selecting by ResID afterwards
                    // would find no rows.
                    while( rs.next() )
                    {
                        collector.collectChangedTicket( rs.getInt( 1 ) );
                    }
                }
            }
            try( PreparedStatement st = con.prepareStatement( "UPDATE tblAuftraege SET ResID = ? WHERE ResID = ?" ) )
            {
                // SQL NULL leaves the tickets with no resource at all.
                st.setNull( 1, Types.INTEGER );
                st.setInt( 2, resID.intValue() );
                st.executeUpdate();
            }
        }
        catch( SQLException e )
        {
            // The failure is rethrown unchecked with the group name, and in that case no events
            // are fired.
            throw new IllegalStateException( "Could not remove the resource " + group.getName() + " from its tickets", e );
        }
        // The events are built from the tickets the collector registered, once the connection is
        // closed.
        TicketManipulatorInternal.fireEvents( collector.collectChanges().getDataForEvent() );
    }
}
