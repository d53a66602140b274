package com.inet.helpdesk.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.shared.model.general.ContextType;

/**
 * The values of the ticket fields from their managers. End users do not get the categories hidden
 * from them (with their sub categories) and the internal ITIL types.
 */
public class ServerValuesConnectorImpl implements ServerValuesConnector
{
    /**
     * {@inheritDoc}
     */
    @Override
    public List<Entry> getData( ContextType context, int type, boolean includeDeleted ) throws ServerDataException
    {
        boolean enduser = context == ContextType.enduser;
        switch( type )
        {
            case 0:
                return flat( StatusManager.getInstance(), includeDeleted );
            case 2:
                return flat( PriorityManager.getInstance(), includeDeleted );
            case 3:
                return flat( ClassificationManager.getInstance(), includeDeleted );
            case 4:
                return categories( enduser, includeDeleted );
            case 7:
                List<Entry> itils = new ArrayList<>();
                for( ItilVO itil : ItilManager.getInstance().getAll( !includeDeleted ) )
                {
                    if( !enduser || !itil.isInternal() )
                    {
                        itils.add( new Entry( String.valueOf( itil.getId() ), itil.getDisplayValue() ) );
                    }
                }
                return itils;
            default:
                throw new ServerDataException( "The field " + type + " has no list of values" );
        }
    }

    private static List<Entry> flat( GenericFieldsManager<? extends FieldVO> manager, boolean includeDeleted )
    {
        List<Entry> entries = new ArrayList<>();
        for( FieldVO vo : manager.getAll( !includeDeleted ) )
        {
            entries.add( new Entry( String.valueOf( vo.getId() ), vo.getDisplayValue() ) );
        }
        return entries;
    }

    /**
     * The categories as a tree: the top categories, each with its sub categories. A category whose
     * parent is left out is left out too, as it hangs below no given category.
     */
    private static List<Entry> categories( boolean enduser, boolean includeDeleted )
    {
        Map<Integer, Entry> entries = new LinkedHashMap<>();
        List<CategoryVO> all = CategoryManager.getInstance().getAll( !includeDeleted );
        for( CategoryVO category : all )
        {
            if( category.getId() != 0 && !( enduser && category.isHidden() ) )
            {
                entries.put( category.getId(), new Entry( String.valueOf( category.getId() ), category.getDisplayValue() ) );
            }
        }
        List<Entry> roots = new ArrayList<>();
        for( CategoryVO category : all )
        {
            Entry entry = entries.get( category.getId() );
            Integer parentID = category.getParentCategoryID();
            if( entry == null )
            {
                continue;
            }
            if( parentID == null || parentID.intValue() <= 0 )
            {
                roots.add( entry );
            }
            else if( entries.containsKey( parentID ) )
            {
                entries.get( parentID ).getChildren().add( entry );
            }
        }
        return roots;
    }

    /**
     * Supporters always see the names of the supporters of the steps; end users if the setting
     * {@link HDConfigKeys#CLIENT_ENDUSER_SHOWBEARBEITER} allows it.
     */
    @Override
    public boolean isSupporterNameDisplayable( ContextType context )
    {
        return context != ContextType.enduser || HDConfigKeys.CLIENT_ENDUSER_SHOWBEARBEITER.<Boolean> getCurrent().booleanValue();
    }
}
