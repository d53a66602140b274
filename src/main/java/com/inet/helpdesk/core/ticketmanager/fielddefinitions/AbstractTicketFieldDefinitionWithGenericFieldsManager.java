package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.Field;

import java.net.URL;

/**
 * A column whose value is the id of a lookup value (a priority, a category, ...): it shows the
 * display value and the icon of the value and groups the tickets by it.
 */
public abstract class AbstractTicketFieldDefinitionWithGenericFieldsManager extends TicketFieldDefinition
{
    private final Field<Integer>             fieldInstance;

    private final GenericFieldsManager<?> manager;

    /**
     * @param field the field with the id
     * @param manager the manager of the values
     * @param prio the sort priority
     */
    protected AbstractTicketFieldDefinitionWithGenericFieldsManager( TicketField<Integer> field, GenericFieldsManager<?> manager, int prio )
    {
        super( field, true, true, prio );
        this.fieldInstance = field;
        this.manager = manager;
    }

    /**
     * @param attribute the attribute with the id
     * @param manager the manager of the values
     * @param prio the sort priority
     */
    protected AbstractTicketFieldDefinitionWithGenericFieldsManager( TicketAttribute<Integer> attribute, GenericFieldsManager<?> manager, int prio )
    {
        super( attribute, true, true, prio );
        this.fieldInstance = attribute;
        this.manager = manager;
    }

    private FieldVO getVO( TicketVO ticket )
    {
        Integer id = ticket.getFieldOrAttributeValue( fieldInstance );
        return id == null ? null : manager.get( id.intValue() );
    }

    /**
     * @return the display value of the lookup value, null if the ticket has none or it is unknown
     */
    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        FieldVO vo = getVO( ticket );
        return vo == null ? null : vo.getDisplayValue();
    }

    /**
     * A field's label is its name translated in the database; an attribute has a fixed name.
     */
    @Override
    public String getDisplayName()
    {
        if( fieldInstance instanceof TicketField )
        {
            return fieldInstance.getLabel();
        }
        return super.getDisplayName();
    }

    /**
     * @return the id of the lookup value if it has an icon, else null
     */
    @Override
    public String getValueAsStringForIcon( TicketVO ticket )
    {
        Integer id = ticket.getFieldOrAttributeValue( fieldInstance );
        if( id == null || manager.getIcon( id.intValue(), 16 ) == null )
        {
            return null;
        }
        return String.valueOf( id );
    }

    @Override
    public URL getIconForValue( String valueAsString, int desiredSize )
    {
        if( StringFunctions.isEmpty( valueAsString ) )
        {
            return null;
        }
        return manager.getIcon( Integer.parseInt( valueAsString ), desiredSize );
    }

    /**
     * The tickets are grouped by the id, each group named by its display value.
     */
    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        return new ByIDSortGroupInformation( getKey(), key -> {
            if( StringFunctions.isEmpty( key ) )
            {
                return new SortGroup( Tickets.MSG.getMsg( "value.unset" ), false, null );
            }
            FieldVO vo = manager.get( Integer.parseInt( key ) );
            String displayName = vo == null ? Tickets.MSG.getMsg( "value.deleted" ) : vo.getDisplayValue();
            return new SortGroup( displayName, vo != null && manager.getIcon( vo.getId(), 16 ) != null, key );
        } );
    }
}
