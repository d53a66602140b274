/*
 * Offers the escalation target of a resource as a paged, filterable select field. getOptions
 * collects every resource except the one being edited, keyed by its numeric resource id, pages
 * them through FieldUtils, and puts a "none" entry with value 0 at the top of the first page.
 * getValue maps the stored id back to a resource name, falling back to that "none" entry.
 * convertFromString reads the chosen option's value from JSON, and save stores the resulting
 * Integer in the field given to the constructor.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.group;

import com.inet.field.FieldUtils;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.group.SelectGroupFieldDefinition;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The resource the tickets of a resource escalate to, chosen among the other active resources by
 * numeric resource id; 0 is "no escalation".
 */
public class EscalationGroupFieldDefinition extends SelectGroupFieldDefinition<Integer>
{
    /**
     * Supplies the key, the label and the storage target of this definition.
     */
    private final UserGroupField<Integer> field;

    /**
     * @param panelKey the key of the panel
     * @param field the field of the escalation resource
     * @param priority the position in the panel
     */
    public EscalationGroupFieldDefinition( String panelKey, UserGroupField<Integer> field, int priority )
    {
        // The field must not be null, because its key is read here.
        super( panelKey, field.getKey(), priority );
        this.field = field;
    }

    @Override
    public String getLabel()
    {
        return field.getLabel();
    }

    @Override
    public SelectOptionResult getOptions( UserGroupInfo group, String filter, int start, int count )
    {
        // A LinkedHashMap keeps the order the group manager returns. A later resource with the
        // same id would replace the earlier one's name.
        Map<Integer, String> resources = new LinkedHashMap<>();
        for( UserGroupInfo resource : UserGroupManager.getInstance().getGroups( HDUsersAndGroups.RESOURCE ) )
        {
            // The edited resource is left out so it cannot escalate to itself; with no group,
            // every resource is listed.
            if( group == null || !resource.getID().equals( group.getID() ) )
            {
                resources.put( resource.getValue( HDUsersAndGroups.RES_FIELD_ID ), resource.getName() );
            }
        }
        // Filtering and paging apply only to the resources, so the "none" entry is never filtered
        // out.
        SelectOptionResult page = FieldUtils.getOptions( filter, start, count, resources );
        // Only the first page gets the "none" entry, so it appears once across all pages.
        if( start == 0 )
        {
            page.getOptions().add( 0, new SelectOption( "0", HDFieldDisplayNameProvider.MSG.getMsg( "field.resescalationid.none" ) ) );
        }
        // The total is raised by one to count the "none" entry. Example: 5 matching resources give
        // a total of 6, and the first page holds one item more than the page FieldUtils returned.
        return new SelectOptionResult( page.getTotalCount() + 1, page.getOptions() );
    }

    @Override
    public SelectOption getValue( UserGroupInfo group )
    {
        Integer id = group == null ? null : group.getValue( field );
        // A missing id, an id of 0, or an id with no matching resource all give null, which shows
        // as "none".
        UserGroupInfo target = id == null || id.intValue() == 0 ? null : HDUsersAndGroups.getResource( id.intValue() );
        if( target == null )
        {
            return new SelectOption( "0", HDFieldDisplayNameProvider.MSG.getMsg( "field.resescalationid.none" ) );
        }
        return new SelectOption( id.toString(), target.getName() );
    }

    @Override
    public Integer convertFromString( String json )
    {
        // Empty input and an option with an empty value both mean no escalation and are stored as
        // 0.
        if( StringFunctions.isEmpty( json ) )
        {
            return Integer.valueOf( 0 );
        }
        String value = new Json().fromJson( json, SelectOption.class ).getValue();
        // Integer.valueOf throws NumberFormatException when the value is not numeric.
        return StringFunctions.isEmpty( value ) ? Integer.valueOf( 0 ) : Integer.valueOf( value );
    }

    @Override
    public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value )
    {
        userGroupUpdateData.put( field, (Integer)value );
    }
}
