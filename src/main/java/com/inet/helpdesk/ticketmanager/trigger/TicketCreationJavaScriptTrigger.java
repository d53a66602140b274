/*
 * Runs the configured new-ticket trigger through the stored procedure "ExecuteNewTrigger" while a
 * ticket is created. The ticket's current fields, its initial text and a fixed set of owner user
 * fields are bound as named parameters. Then the first result row is read by column position and
 * written back into the mutable ticket data. The returned numeric resource id is mapped to a
 * resource GUID, and a non-null GUID means the ticket should be dispatched. isConfigured tells
 * callers whether any such trigger exists, and apply obtains and closes its own connection from
 * the factory given at construction.
 */
package com.inet.helpdesk.ticketmanager.trigger;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.data.ServerDataConnectorImpl;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import srv.automatic.trigger.TriggerHandler;

/**
 * Ticket create trigger
 */
public class TicketCreationJavaScriptTrigger
{
    /**
     * List with all userdata fields
     */
    private final static List<Field> FIELDS_USERDATA_TRIGGER = new ArrayList<Field>()
    {
        {
            // Owner fields outside this list are never bound, even if the converted account
            // carries them.
            add( Field.USERDATA_USERNAME );
            add( Field.USERDATA_LASTNAME );
            add( Field.USERDATA_FIRSTNAME );
            add( Field.USERDATA_COMPUTERNAME );
            add( Field.USERDATA_LANGUAGE );
            add( Field.USERDATA_EMAIL );

            add( Field.USERDATA_TELEPHONE );
            add( Field.USERDATA_ROOM );
            add( Field.USERDATA_DEPARTMENT );
            add( Field.USERDATA_COSTCENTRE );
            add( Field.USERDATA_LOCATION );
            add( Field.USERDATA_GROUP );

            add( Field.USERDATA_USERFIELD1 );
            add( Field.USERDATA_USERFIELD2 );
            add( Field.USERDATA_USERFIELD3 );
            add( Field.USERDATA_USERFIELD4 );
            add( Field.USERDATA_USERFIELD5 );
        }
    };

    /**
     * Checked for null in the constructor, so apply can use it without checking.
     */
    private ConnectionFactory conFactory;

    public TicketCreationJavaScriptTrigger( ConnectionFactory conFactory )
    {
        if( conFactory == null )
        {
            throw new IllegalArgumentException( "conFactory must not be null" );
        }
        this.conFactory = conFactory;
    }

    /**
     * True only when a trigger of the new-ticket type is registered with the trigger handler.
     */
    public static boolean isConfigured()
    {
        // 4 is the trigger type for ticket creation
        return TriggerHandler.getTrigger( TriggerHandler.TYPE_NEW_TICKET ) != null;
    }

    /**
     * Apply the scripts on a ticket. Note that the changes should be applied afterwards.
     * 
     * @param ticketOwner the owner of the ticket, that will own the new ticket
     * @param extensionArgs args to send to extensions
     * @param ticketData the data of the ticket
     * @param initialRequestText the initial text in the ticket
     * @return true if a ticket with this handling should be dispatched
     * @throws ServerDataException in case of an error
     */
    public boolean apply( @Nullable UserAccount ticketOwner,
                          ExtensionArguments extensionArgs,
                          MutableTicketData ticketData,
                          String initialRequestText ) throws ServerDataException
    {
        // Start as null so the finally block can close whatever was opened before a failure.
        Connection triggerCon = null;
        CallableStatement triggerSt = null;
        ResultSet triggerRs = null;
        try
        {
            triggerCon = conFactory.getConnection();
            triggerSt = conFactory.getCallableStatement( "ExecuteNewTrigger", triggerCon );

            // The path of the current category is bound to the "betreff" parameter; the lookup
            // throws if the category cannot be resolved.
            String categoryPath =
                CategoryManager.getInstance().findCategoryPathOrThrow( ticketData.get( Tickets.FIELD_CATEGORY_ID ) );
            triggerSt.setObject( "betreff", categoryPath );

            // get all fields and set them in the trigger
            triggerSt.setObject( Field.TICKETDATA_CLASSIFICATIONID.getKey(),
                                 ticketData.get( Tickets.FIELD_CLASSIFICATION_ID ) );
            triggerSt.setObject( Field.TICKETDATA_ITILID.getKey(), ticketData.get( Tickets.FIELD_ITIL_ID ) );
            // The procedure expects the numeric resource id, so the GUID is converted; a missing
            // resource or unknown group binds null.
            triggerSt.setObject( Field.TICKETDATA_RESOURCEID.getKey(), getResIntID( ticketData.get( Tickets.FIELD_RESOURCE_GUID ) ) );
            triggerSt.setObject( Field.TICKETDATA_PRIORITYID.getKey(), ticketData.get( Tickets.FIELD_PRIORITY_ID ) );
            triggerSt.setObject( Field.TICKETDATA_SPECIALFIELD.getKey(), ticketData.get( Tickets.FIELD_IDENTIFIER ) );
            triggerSt.setObject( Field.TICKETDATA_TICKETFIELD1.getKey(), ticketData.get( Tickets.FIELD_CUSTOM_1 ) );
            triggerSt.setObject( Field.TICKETDATA_TICKETFIELD2.getKey(), ticketData.get( Tickets.FIELD_CUSTOM_2 ) );
            triggerSt.setObject( Field.TICKETDATA_TICKETFIELD3.getKey(), ticketData.get( Tickets.FIELD_CUSTOM_3 ) );
            triggerSt.setObject( Field.TICKETDATA_TICKETFIELD4.getKey(), ticketData.get( Tickets.FIELD_CUSTOM_4 ) );
            triggerSt.setObject( Field.TICKETDATA_SUBJECT.getKey(), ticketData.get( Tickets.FIELD_SUBJECT ) );
            triggerSt.setObject( Field.TICKETDATA_PREVIEW.getKey(), initialRequestText );
            // Bound as an empty string on every call.
            triggerSt.setObject( "suppressaction", "" );

            // get all Userfields and set them in the trigger
            if( ticketOwner != null )
            {
                // Converts the owner account into data fields and binds only the listed ones that
                // have a non-empty key.
                ArrayList<DataField> data = UserModelConverter.convertUserAccount( ticketOwner, true ).getData();
                for( DataField df : data )
                {
                    Field field = df.getField();
                    if( field != null && FIELDS_USERDATA_TRIGGER.contains( field ) )
                    {
                        String key = field.getKey();
                        if( key != null && key.length() != 0 )
                        {
                            Object value = df.getValue( field.getClassType() );
                            // Multi-valued fields are joined with ";", so {"a","b"} is bound as
                            // "a;b".
                            if( value instanceof String[] )
                            {
                                value = String.join( ";", (String[])value );
                            }
                            // Null values are not bound, so that parameter keeps no value from
                            // this method.
                            if( value != null )
                            {
                                triggerSt.setObject( key, value );
                            }
                        }
                    }
                }
            }

            triggerRs = triggerSt.executeQuery();
            // Only the first row is used; every column below is read by its position.
            triggerRs.next();

            String kategorie = (String)triggerRs.getObject( 1 );

            // The classification is replaced only when column 2 is non-empty, parsing its text, so
            // "7" becomes 7; otherwise the ticket keeps its current classification.
            Object klaIDObject = triggerRs.getObject( 2 );
            if( klaIDObject != null && !klaIDObject.toString().isEmpty() )
            {
                int klaID = Integer.parseInt( klaIDObject.toString() );
                ticketData.put( Tickets.FIELD_CLASSIFICATION_ID, klaID );
            }

            // Column 3 is cast to Integer and unboxed into an int.
            int itiID = (Integer)triggerRs.getObject( 3 );

            // Defaults to 0 when column 4 is null or empty; this id is then mapped to a resource
            // GUID below.
            int resID = 0;
            Object resIDObject = triggerRs.getObject( 4 );
            if( resIDObject != null && !resIDObject.toString().isEmpty() )
            {
                resID = Integer.parseInt( resIDObject.toString() );
            }

            int priID = (Integer)triggerRs.getObject( 5 );
            String spezFeld = (String)triggerRs.getObject( 6 );
            String bunFeld1 = (String)triggerRs.getObject( 7 );
            String bunFeld2 = (String)triggerRs.getObject( 8 );
            String bunFeld3 = (String)triggerRs.getObject( 9 );
            String bunFeld4 = (String)triggerRs.getObject( 10 );
            String betreff = (String)triggerRs.getObject( 11 );

            // Column 12 is not read; column 13 equal to "automails" tells later handling to
            // suppress automatic mails.
            String suppressautomails = (String)triggerRs.getObject( 13 );
            if( "automails".equals(suppressautomails) )
            {
                extensionArgs.put(ExtensionArguments.EXTARG_NEW_USER_TICKET_JS_SET_SUPPRESS_AUTOMAILS, Boolean.TRUE);
            }

            // Change category
            Integer catID = null;
            // An empty or null category leaves catID null, and that null is written to the ticket
            // below; otherwise the path is found or created.
            if( kategorie != null && !kategorie.isEmpty() )
            {
                catID = CategoryManager.getInstance().findOrCreateCategory( kategorie );
            }
            // Maps the numeric id back to a resource GUID.
            GUID resUUID = HDUsersAndGroups.getResourceGroupUUID( resID );
            // set parameter in ticketdata
            ticketData.put( Tickets.FIELD_RESOURCE_GUID, resUUID );
            ticketData.put( Tickets.FIELD_CATEGORY_ID, catID );
            ticketData.put( Tickets.FIELD_ITIL_ID, itiID );
            ticketData.put( Tickets.FIELD_PRIORITY_ID, priID );
            ticketData.put( Tickets.FIELD_IDENTIFIER, spezFeld );
            ticketData.put( Tickets.FIELD_CUSTOM_1, bunFeld1 );
            ticketData.put( Tickets.FIELD_CUSTOM_2, bunFeld2 );
            ticketData.put( Tickets.FIELD_CUSTOM_3, bunFeld3 );
            ticketData.put( Tickets.FIELD_CUSTOM_4, bunFeld4 );
            ticketData.put( Tickets.FIELD_SUBJECT, betreff );
            
            // The ticket should be dispatched only when the trigger left it with a resource.
            boolean shouldDispatch = resUUID != null;
            return shouldDispatch;
        }
        catch( SQLException e )
        {
            // SQL failures from binding, executing or reading are rethrown as ServerDataException.
            throw new ServerDataException( e );
        }
        finally
        {
            // Runs on success and on failure, so the connection, statement and result set are
            // released in every case.
            ServerDataConnectorImpl.closeAll( triggerCon, triggerSt, triggerRs );

        }
    }

    /**
     * Gets the numeric id from a resource guid
     * 
     * @param resUUID the id of the resource
     * @return the id as number
     */
    @Nullable
    private Integer getResIntID( @Nullable GUID resUUID )
    {
        // Returns null when there is no resource or no group with this GUID; otherwise reads the
        // numeric id stored in the group's resource id field.
        if( resUUID == null )
        {
            return null;
        }
        UserGroupInfo res = UserGroupManager.getInstance().getGroup( resUUID );
        if( res == null )
        {
            return null;
        }
        return res.getValue( HDUsersAndGroups.RES_FIELD_ID );
    }
}
