package com.inet.helpdesk.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.helpdesk.core.data.TicketAccessInfo;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Response data object used for the GET request of a helpdesk ticket.
 *
 */
@JsonData
public class HelpDeskTicketIdResponseData
{
    private int                 ticketId;   // ID of the ticket

    private String              ticketIdReference; // ID-Reference used in email subjects

    /**
     * The session fields stay null when there is no access info or no writer, and they are then
     * left out of the JSON.
     */
    @JsonExcludeNull
    private GUID                writeSessionUserGUID;   // user GUID currently having an exclusive write session on the ticket

    @JsonExcludeNull
    private String              writeSessionUserDisplayName; // user display name currently having an exclusive write session on the ticket

    @JsonExcludeNull
    private Map<GUID, String>   readSessions;   // user currently having read sessions on the ticket

    private Map<String, Object> fields      = new HashMap<>();  // Ticket field data

    private Map<String, Object> attributes  = new HashMap<>(); // Ticket attribute data

    /**
     * Create an instance of the output object from a given {@link TicketVO} object
     *
     * @param ticket {@link TicketVO} object where the data should be obtained from
     * @param requestedFields List of all requested field and attribute keys that should be included in the data of the
     *            result
     * @return {@link HelpDeskTicketIdResponseData} with all requested field and attribute values
     */
    public static HelpDeskTicketIdResponseData from( TicketVO ticket, List<String> requestedFields )
    {
        HelpDeskTicketIdResponseData data = new HelpDeskTicketIdResponseData();
        
        data.ticketId = ticket.getID();
        data.ticketIdReference = Tickets.getTicketIDForEmailSubject( ticket.getID() );

        // Session data is read live from the registered provider, not from the TicketVO.
        TicketAccessInformationsProvider informationsProvider =
                                ServerPluginManager.getInstance().getSingleInstance( TicketAccessInformationsProvider.class );

        TicketAccessInfo ticketAccessInfo = informationsProvider.getTicketAccessInfo( ticket.getID() );
        // A null access info leaves all three session fields null.
        if (ticketAccessInfo != null)
        {
            TicketAccessInfo.TicketAccessor writeSession = ticketAccessInfo.getWriteSession();
            if (writeSession != null) 
            {
                data.writeSessionUserGUID = writeSession.getUser();
                data.writeSessionUserDisplayName = ticketAccessInfo.getWriteSession().getUserDisplayName();
            }
            
            List<TicketAccessInfo.TicketAccessor> readSessions = ticketAccessInfo.getReadSessions();
            if (readSessions != null)
            {
                // A later accessor with the same user GUID replaces an earlier one, and a null
                // display name is kept. distinct() only drops accessors that are equal as
                // objects.
                data.readSessions = readSessions.stream().distinct().collect( HashMap<GUID, String>::new, ( map, accessor ) -> map.put( accessor.getUser(), accessor.getUserDisplayName() ), HashMap::putAll );
            }
        }
        
        // Only keys listed in requestedFields are emitted. A value whose API conversion yields
        // null is skipped, so a missing key means either not requested or no value.
        for( TicketAttribute<Object> ticketAtribute : ticket.getIncludedAttributes() )
        {
            if( !requestedFields.contains( ticketAtribute.getKey() ) )
            {
                continue;
            }
            Object value = HelpDeskWebAPIHelper.getValidAPIObject( ticket.getFieldOrAttributeValue( ticketAtribute ) );
            if( value != null )
            {
                data.attributes.put( ticketAtribute.getKey(), value );
            }
        }

        // Fields and attributes go into separate maps; a requested key is looked up against both.
        for( TicketField<Object> ticketField : ticket.getIncludedFields() )
        {
            if( !requestedFields.contains( ticketField.getKey() ) )
            {
                continue;
            }
            Object value = HelpDeskWebAPIHelper.getValidAPIObject( ticket.getFieldOrAttributeValue( ticketField ) );
            if( value != null )
            {
                data.fields.put( ticketField.getKey(), value );
            }
        }
        return data;
    }
    
}
