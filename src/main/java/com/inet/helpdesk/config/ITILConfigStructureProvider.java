/*
 * Registers the ITIL configuration area with the config structure framework and persists edits to
 * the ITIL value list. The framework walks it top-down: addGroupsTo makes sure a "ticketvalues"
 * group exists, addCategoriesTo places the ITIL category in it, addPropertyGroupsTo adds a
 * title-label group and a list group, and addPropertiesTo fills them, the list coming from
 * ItilListConfigProperty. validate checks the add-row dialog's id against the other rows' ids.
 * save converts the edited rows from client key names into ItilVO objects, adds or updates each
 * through ItilManager, stores their icons and flags every stored entry missing from the edit as
 * deleted.
 */
package com.inet.helpdesk.config;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *  provides the set of properties for the context of ITIL configuration.
 */
public class ITILConfigStructureProvider extends AbstractStructureProvider
{
    /**
     * Key used to identify the title sub-group of the ITIL
     */
    public static final String PROP_GROUP_ITIL_TITLE_LABEL = "helpdesk.itil.title_label";
    /**
     * Key used to identify the ITIL group
     */
    public static final String PROP_GROUP_ITIL = "helpdesk.main.itil.main";
    /**
     * Category key shared by addCategoriesTo, getCategoryIcon, addPropertyGroupsTo and validate,
     * so all four must agree on it.
     */
    private static final String CATEGORY_ITIL = "helpdesk.main.itil";

    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // Matches on the key rather than on set equality, so a "ticketvalues" group already added
        // by another provider is reused instead of being added a second time.
        if( !groups.stream().anyMatch( g -> g.getKey().equals( "ticketvalues" ) ) )
        {
            groups.add( new ConfigGroup( 125, "ticketvalues", translate( settings, "ticketvalues" ) ) );
        }
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        switch( groupKey )
        {
            case "ticketvalues":
                // Only the "ticketvalues" group receives the ITIL category; any other group key
                // adds nothing.
                categories.add( new ConfigCategory( 136, CATEGORY_ITIL, translate( settings, "Itil" ), "ticket.values.itil" ) );
                break;
            default:
                break;
        }
    }

    @Override
    public @Nullable URL getCategoryIcon( @Nonnull String categoryKey )
    {
        try
        {
            // Only the ITIL category has an icon; unknown keys and any exception during the
            // resource lookup both yield null.
            switch( categoryKey )
            {
                case CATEGORY_ITIL:
                {
                    return getClass().getResource( "/com/inet/helpdesk/images/config/itil_48.png" );
                }
                default:
                    return null;
            }
        }
        catch( Exception ex )
        {
            return null;
        }
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String categoryKey,
                                     boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        switch( categoryKey )
        {
            case CATEGORY_ITIL:
            {
                // The ITIL category holds two property groups: the title label and the editable
                // ITIL list.
                configPropertyGroups.add( new ConfigPropertyGroup( 121, PROP_GROUP_ITIL_TITLE_LABEL ) );
                configPropertyGroups.add( new ConfigPropertyGroup( 123, PROP_GROUP_ITIL ) );
                break;
            }
            default:
                break;
        }
    }

    /**
     * Splits a key-plus-arguments array: the first element is the key and the rest are arguments.
     * For example, {"k","a","b"} becomes translate(settings, "k", ["a","b"]), {"k"} becomes
     * translate(settings, "k"), and a null or empty array gives null.
     */
    private String translate( ConfigStructureSettings settings, String[] t ) {
        if(t!= null && t.length>0) {
            if(t.length==1) {
                return translate( settings, t[0] );
            }
            return translate( settings, t[0], Arrays.copyOfRange(t, 1, t.length) );
        }
        return null;
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey,
                                 boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        switch( propertyGroupKey )
        {
            case PROP_GROUP_ITIL:
            {
                // The list property gets a translator bound to these settings, so its labels use
                // the same language as the rest of the page.
                configProperties.add( new ItilListConfigProperty(settings, t-> translate( settings, t )) );
                break;
            }
            case PROP_GROUP_ITIL_TITLE_LABEL:
                addTo( configProperties, "itil.title_label", "Label", settings );
                break;
            default:
                break;
        }
    }

    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> conditions, @Nonnull ConfigStructureSettings settings )
    {
        // "itil.new" is the category of the add-row dialog built in
        // ItilListConfigProperty.getItilRowActions. Here the id must not be empty, the name must
        // be 1 to 50 characters long and the info at most 65535 characters long.
        if("itil.new".equals( categoryKey )) {
            ConfigValidator validator = new ConfigValidator(messages, settings);
            validator.checkNotEmpty( "id" );
            validator.validateStringLength( "name", 1, 50 );
            validator.validateStringLength( "info", 0, 65535 );

            // The duplicate check runs only for rows marked as newly created. "allids" holds the
            // JSON list of the other rows' ids that ItilListConfigProperty writes into each row.
            if("true".equals(settings.getValue( "isNewlyCreated" ))) {
                // check the id (should not exist)
                String id = settings.getChangedValue( "id" );
                String allidsJson = settings.getValue( "allids" );
                // For example, allids ["3","5"] and an entered id "5" give idSet {3,5}, so an
                // Invalid message is attached to the "id" field. A non-numeric id skips the check.
                List<String> allids = new Json().fromJson( allidsJson, List.class );
                Set<Integer> idSet = allids.stream().map( s -> Integer.valueOf( s ) ).collect( Collectors.toSet() );
                if(id!=null && !id.trim().isEmpty()) {
                    try {
                        int idInt = Integer.parseInt( id );
                        if(idSet.contains( idInt )) {
                            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "itilIDAlreadyExists" ), "id" ) );
                        }
                    } catch(NumberFormatException e) {
                        // not a number, nothing to check here
                    }

                }
            }

        }
        else if(CATEGORY_ITIL.equals( categoryKey )) {
            List<Map<String, String>> itils = settings.getChangedValue("Itil", List.class);
            if(itils!=null) {
            ItilList list = getItilVOs( itils );
            ItilManager m = ItilManager.getInstance();
            List<ItilVO> all = m.getAll( false );
            List<Integer> ids = new ArrayList<>( all.stream().map( FieldVO::getId ).collect( Collectors.toList()));
            for(ItilVO c : list) {
                int originalID = c.getId();
                ids.remove( Integer.valueOf( originalID ) );
            }
            }
        }
    }

    /**
     * Converts the client's row maps into an ItilList by round-tripping them through JSON. The
     * input maps are changed in place: correctItilValuesFromClient renames their keys, and
     * "restrictions" is removed here. The resulting keys must therefore match the JSON form that
     * ItilList is read from.
     */
    private ItilList getItilVOs(List<Map<String, String>> itils) {
        correctItilValuesFromClient(itils);
        List<Map<String, Object>> objMap = new ArrayList<>();
        itils.forEach( itilMap -> {
            String restrictions = itilMap.remove("restrictions");
            Map<String, Object> mappedMap = new HashMap<>(itilMap);

            // A row without restrictions is open to the all-users group only. Otherwise the
            // restriction JSON string is parsed into a map from type to GUID set.
            final Map<Type, Set<GUID>> restrictedTo = restrictions == null ? new HashMap<Type, Set<GUID>>() {
                {
                    put( Type.group, new HashSet<>( Collections.singletonList( UsersAndGroups.GROUPID_ALLUSERS ) ) );
                }
            } : TargetValue.getReceivers( restrictions );

            mappedMap.put( "RestrictedTo", restrictedTo );



            objMap.add( mappedMap );
        });
        // Serializing the map list and parsing it as ItilList is what turns the plain maps into
        // ItilVO instances.
        return new Json().fromJson(  new Json().toJson( objMap ), ItilList.class );
    }

    @Nonnull
    @Override
    public Permission[] getRequiredPermissions() {
        return new Permission[]{ HdPermissions.ITIL_DEFINITION};
    }

    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        // Only the "Itil" key is handled here; every other key goes to the superclass.
        if(key.equals( "Itil" )) {
            List<Map<String, String>> changedValueRaw = settings.getChangedValue( "Itil", List.class );
            List<String> serializedImageData = null;
            if(changedValueRaw!=null) {
                // The icon data is read from the raw maps before getItilVOs runs, because
                // correctItilValuesFromClient removes "TicketValueIcons" from those same maps.
                serializedImageData = TicketValueIconConfigProperty.getSerializedImageData( changedValueRaw );
            } else {
                // With no changed list, nothing is added or updated, so every id from
                // getAll(false) stays in ids and all stored entries are flagged deleted below.
                changedValueRaw = new ArrayList<>();
            }
            ItilList list = getItilVOs( changedValueRaw );
            ItilManager m = ItilManager.getInstance();
            List<ItilVO> all = m.getAll( false );
            // Starts with every known id. Each id present in the edit is removed from this list in
            // the loop, and whatever remains is treated as deleted.
            List<Integer> ids = new ArrayList<>( all.stream().map( FieldVO::getId ).collect( Collectors.toList()));
            for(ItilVO c : list) {
                int originalID = c.getId();
                ItilVO old = m.get( originalID );
                try {
                    ids.remove( Integer.valueOf( c.getId() ) );
                    // if the id was not known, add the entry. Otherwise change the values
                    if(old==null) {
                        m.add( c );
                    } else {
                        m.update( c );
                    }

                    // A null path keeps the image that was just written. An empty path keeps
                    // c.getImageName(), and any other path is written through a second update that
                    // copies all other fields of c.
                    String relativePath = TicketValueIconConfigProperty.storeIcons(serializedImageData, 7, c.getId(), c.getImageName());

                    // keep the old icon path, since there is something wrong ...
                    if(relativePath!=null) {
                        m.update( new ItilVO( c.getId(), c.getDisplayValue(), relativePath.isEmpty() ? c.getImageName() : relativePath, c.isDeleted(), c.isInternal(), c.isMasterType(), c.getProtectedContent(), c.getInfo(), c.getMessageType(), c.getMessageEmail(), c.getRestrictedTo() ) );
                    }

                }
                catch( SQLException e )
                {
                    HDLogger.error( e );
                    // A database failure is logged and rethrown as a translated client message.
                    // This stops the loop, so the remaining rows and the deletion step are not
                    // processed.
                    throw new ClientMessageException( translate( settings, "DBError" ) );
                }
            }

            // when there are still old ids in the list, these values are deleted, but not used anymore :
            ids.forEach( i-> {
                try
                {
                    ItilVO itilVO = m.get( i );
                    m.update( new ItilVO( itilVO.getId(), itilVO.getDisplayValue(), itilVO.getImageName(), true, itilVO.isInternal(), itilVO.isMasterType(), itilVO.getProtectedContent(), itilVO.getInfo(), itilVO.getMessageType(), itilVO.getMessageEmail(), itilVO.getRestrictedTo() ) );
                }
                catch( SQLException e )
                {
                    HDLogger.error( e );
                    throw new ClientMessageException( translate( settings, "DBError" ) );
                }
            } );
            return ConfigStructure.SaveState.SAVE;
        } else {
            return super.save( key, value, settings );
        }
    }

    /**
     * Renames client keys to the names used for ItilVO JSON and fills in defaults: internal→intern
     * ("false"), messageEmail→MsgEmail (""), messageType→MsgTyp ("0"), name→ItilBezeichnung,
     * info→Info, masterType→masterTyp and origImage→ItiImage. Keys that belong only to the dialog
     * are dropped.
     */
    private void correctItilValuesFromClient(List<Map<String, String>> itils) {
        for(Map<String, String> itilMap: itils) {

            itilMap.remove("allids");
            itilMap.remove("isNewlyCreated");

            String internal = itilMap.get("internal");
            itilMap.put("intern", (internal==null) ? "false" : internal );
            itilMap.remove("internal");

            String messageEmail = itilMap.get("messageEmail");
            itilMap.put("MsgEmail", (messageEmail==null) ? "" : messageEmail );
            itilMap.remove("messageEmail");

            String messageType = itilMap.get("messageType");
            itilMap.put("MsgTyp", (messageType==null) ? "0" : messageType );
            itilMap.remove("messageType");

            itilMap.put("ItilBezeichnung", itilMap.get("name"));
            itilMap.remove("name");

            itilMap.put("Info", itilMap.get("info"));
            itilMap.remove("info");

            // Packs two flags into one number: protected adds 1 and autoclose adds 2. For example,
            // both true gives "3", autoclose alone gives "2" and neither gives "0".
            int newProtectedContent = "true".equals(itilMap.get("protectedContent")) ? 1 : 0;
            int newAutoclose = "true".equals(itilMap.get("autoclose")) ? 2 : 0;
            itilMap.remove("autoclose");
            itilMap.put("protectedContent", "" + (newProtectedContent+newAutoclose) );

            itilMap.put("masterTyp", itilMap.get("masterType"));
            itilMap.remove("masterType");

            itilMap.remove("TicketValueIcons");
            itilMap.put("ItiImage", itilMap.get("origImage"));
            itilMap.remove("origImage");

            itilMap.remove("protectedContent.label");
        }
    }
}
