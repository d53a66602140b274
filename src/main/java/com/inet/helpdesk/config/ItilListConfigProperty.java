/*
 * Builds the editable ITIL list shown in the configuration UI, together with the dialogs for
 * adding master and non-master rows. The constructor takes its rows from getObjectListValue, which
 * uses either the client's pending edit (re-sorted) or the stored entries from ItilManager
 * (converted by convertToHashmap). It then attaches the two row actions from getItilRowActions.
 * Each row map carries "allids", a JSON list of ids, which ITILConfigStructureProvider.validate
 * reads to reject duplicate ids. The key names written here are the ones
 * ITILConfigStructureProvider renames back before saving.
 */
package com.inet.helpdesk.config;

import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Item list property for editing the ITIL values.
 */
public class ItilListConfigProperty extends ItemListConfigProperty {

    /**
     * @param settings   the config store
     * @param translator  the required function to translate keys for the given language.
     */
    public ItilListConfigProperty(ConfigStructureSettings settings, Translator translator ) {
        super( 0, "Itil", "ITIL", getObjectListValue( settings, translator ), translator.translate( "ItilAdd" ));
        // The value set by the super constructor is the list of row maps from getObjectListValue,
        // so it is cast back here.
        List<Map<String, String>> objectListValue = (List<Map<String, String>>) getValue();
        Set<String> allPaths = objectListValue.stream().map( m -> m.get( "name" ) ).collect( Collectors.toSet() );
        setRowActions( getItilRowActions(settings, translator, allPaths) );
        // After a row is deleted the list is reloaded, so the rows and their "allids" are rebuilt
        // from the changed value.
        setReloadAfterRowDeletion( true );
    }

    /**
     * Returns the row maps for the list. Pending client changes take precedence over stored data.
     * Masters come first in both branches.
     */
    static Object getObjectListValue( ConfigStructureSettings settings, Translator translator ) {
        List<Map<String, String>> changedValueRaw = settings.getChangedValue("Itil", List.class);

        if(changedValueRaw!=null) {
            // we have already changes. So that we only have to sort the elements in the result list
            // first, create a list for master types and sort this list. then, create a list for slave
            // types and sort this list, too. Then create a list containing first the masters, then
            // the slaves:

            List<Map<String, String>> masters = changedValueRaw.stream().filter( map -> "true".equals( map.get("masterType")) )
                    .sorted( ( first, second )->first.get( "name" ).compareToIgnoreCase( second.get( "name" ) )  )
                    .collect( Collectors.toList() );

            List<Map<String, String>> slaves = changedValueRaw.stream().filter( map -> !"true".equals( map.get("masterType")) )
                    .sorted( ( first, second )->first.get( "name" ).compareToIgnoreCase( second.get( "name" ) )  )
                    .collect( Collectors.toList() );

            changedValueRaw.clear();
            changedValueRaw.addAll( masters );
            changedValueRaw.addAll( slaves );

            // After sorting, add the ids of all other entries to each entry

            List<String> idList = changedValueRaw.stream().map( map -> map.get( "id" ) ).collect(
                    Collectors.toList() );
            // Each row gets the ids of all rows except its own. For example, ids 1, 2, 3 give row
            // 2 the value ["1","3"]. remove drops only the first match, so a duplicated id stays
            // in its owners' lists once.
            changedValueRaw.forEach( m -> {
                List<String> idListWithoutMyself = new ArrayList<>(idList);
                idListWithoutMyself.remove( m.get( "id" ) );
                String idListJson = new Json().toJson(idListWithoutMyself);
                m.put( "allids", idListJson );
            } );

            return changedValueRaw;
        }
        else {

            // Stored entries are sorted by id in descending order, which only decides the order
            // inside allIds. In this branch every row receives the same allIds, which includes its
            // own id.
            List<ItilVO> list = com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager.getInstance().getAll( true ).stream().sorted( ( o1, o2 ) -> Integer.compare( o2.getId(), o1.getId() ) ).collect( Collectors.toList() );

            ItilList cList = new ItilList();
            cList.addAll( list );
            List<String> idList = cList.stream().map(  p -> "" + p.getId() ).collect(
                    Collectors.toList() );
            String allIds = new Json().toJson(idList);

            Map<Integer, String> allPathNames = com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager.getInstance().getAllAttributeDisplayNames( true );
            // Display order comes from the attribute display names, not from the entries' display
            // values.
            List<Integer> sortedIds = getSortedIds(allPathNames);


            // create a map that gets the ItilVO from an id:
            Map<Integer, ItilVO> idToItil = new HashMap<>();
            cList.forEach( c -> idToItil.put( c.getId(), c ) );

            Map<String, Map<String, String>> idToValues = new HashMap<>();

            // fill the map with elements:
            for( ItilVO itil : cList )
            {
                HashMap<String, String> entry = convertToHashmap( itil, translator );
                entry.put( "isNewlyCreated", "false" );
                entry.put( "allids", allIds );
                idToValues.put( "" + entry.get( "id" ), entry );
            }

            // now, order the elements by name with the master types first to create a config item list.
            return sortedIds.stream().sorted( ( e1, e2 ) -> Boolean.compare( !idToItil.get( e1 ).isMasterType(), !idToItil.get( e2 ).isMasterType() ) ).map( i -> idToValues
                    .get( "" + i ) ).collect( Collectors.toList() );
        }
    }

    /**
     * Sorts ids by display name, ignoring case, after replacing each backslash with a newline.
     * Because newline sorts below every printable character, "Net\Mail" now comes before
     * "Net-Work"; with the raw backslash it would come after.
     */
    static List<Integer> getSortedIds( Map<Integer, String> allNames ) {
        List<Integer> sortedIds = allNames.entrySet().stream().sorted( ( o1, o2 ) -> o1.getValue().replace( '\\', '\n' ).compareToIgnoreCase( o2.getValue().replace( '\\', '\n' ) ) ).map( Map.Entry::getKey ).collect( Collectors.toList() );
        return sortedIds;
    }

    /**
     * The client form keeps only bit 1 of protectedContent as "protectedContent", and autoclose
     * comes from isCloseSubOrders. Both are merged back into one number on save.
     */
    private static HashMap<String, String> convertToHashmap( ItilVO itil, Translator translator ) {
        HashMap<String, String> result = new HashMap<>();
        result.put( "id", ""+itil.getId() );
        result.put( "origImage", itil.getImageName() );
        result.put( "name", itil.getDisplayValue() );
        result.put( "internal", ""+itil.isInternal() );
        result.put( "masterType", ""+itil.isMasterType() );
        result.put( "protectedContent", ""+((itil.getProtectedContent() & 1) > 0) );
        result.put( "protectedContent.label", translator.translate( "itil.protected.label" ) );
        result.put( "autoclose", ""+itil.isCloseSubOrders() );
        result.put( "info", itil.getInfo() );
        result.put( "messageType", "" +itil.getMessageType() );
        result.put( "messageEmail", itil.getMessageEmail() );

        // Adds the icon keys that TicketValueIconConfigProperty reads back on save.
        TicketValueIconConfigProperty.prepareConfigValueMapForIcons( result );

        result.put( "restrictions", new Json().toJson( TargetValue.getValue(itil.getRestrictedTo()) ) );

        return result;
    }

    /**
     * @param result the list of {@link HashMap}s that will be converted back to a List of ItilVO
     * @return the converted list of ItilVO
     */
    public static ItilList convertToList( HashMap<String, String>[] result )
    {
        ItilList map = new ItilList();
        // Rows are converted one by one by convertToEntry and keep their input order.
        for( HashMap<String, String> itil : result )
        {
            ItilVO info = convertToEntry( itil );
            map.add( info );
        }
        return map;
    }

    /**
     * Builds a partial ItilVO: a missing id becomes -1, and a non-numeric id throws
     * NumberFormatException. Image, deleted, internal, message type and message email are fixed
     * defaults, and only bit 1 of protectedContent is set.
     */
    private static ItilVO convertToEntry( HashMap<String, String> itilMap )
    {
        String id = itilMap.get( "id" );
        if(id==null) {
            id="-1";
        }
        int idNum = Integer.valueOf( id );
        String name = itilMap.get( "name" );
        // the value gets converted to a boolean compared to the given check. That way, the resulting boolean
        // will only be true, if the edited string equals the expected string.
        int protectedContent = "true".equals( itilMap.get( "protectedContent" ) ) ? 1 : 0;

        String info = itilMap.get( "info" );
        boolean masterType = "true".equals( itilMap.get( "masterType" ) );
        String restrictions = itilMap.get( "restrictions" );

        final Map<Type, Set<GUID>> restrictedTo = TargetValue.getReceivers( restrictions );

        return new ItilVO( idNum, name, "", false, false, masterType, protectedContent, info, 0, "", restrictedTo );
    }

    /**
     * Computes the "allids" value for the add-row dialogs. Pending changes give master ids then
     * other ids, each sorted by name with case counting. A stored "Itil" JSON value keeps its
     * stored order. Otherwise ItilManager entries are listed masters first, each part sorted by
     * display value.
     */
    private static ConfigRowAction[] getItilRowActions( ConfigStructureSettings settings, Translator translator, Set<String> allitils) {
        List<String> allids = new ArrayList<>();
        List<Map<String, String>> changedValueRaw = settings.getChangedValue("Itil", List.class);

        if(changedValueRaw!=null) {
            // we have already changes. So we have to create the list from the changed information (order by Master Types, than by Slave Types

            List<String> masterids = changedValueRaw.stream().filter( map -> "true".equals( map.get("masterType")) )
                    .sorted( Comparator.comparing( m -> m.get( "name" ) ) )
                    .map( map -> map.get( "id" ) )
                    .collect( Collectors.toList() );

            List<String> slaveids = changedValueRaw.stream().filter( map -> !"true".equals( map.get("masterType")) )
                    .sorted( Comparator.comparing( m -> m.get( "name" ) ) )
                    .map( map -> map.get( "id" ) )
                    .collect( Collectors.toList() );

            allids.addAll( masterids );
            allids.addAll(slaveids);

        }
        else {
            String itilOrigValue = settings.getValue("Itil");
            if(itilOrigValue != null) {
                ItilList itils = new Json().fromJson(itilOrigValue, ItilList.class);
                allids = itils.stream().map( i -> "" + i.getId() ).collect( Collectors.toList() );
            } else {
                List<ItilVO> all = com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager.getInstance().getAll( true );
                List<String> masterids = all.stream().filter( ItilVO::isMasterType )
                        .sorted( Comparator.comparing( ItilVO::getDisplayValue )
                        ).map( i -> "" + i.getId() )
                        .collect( Collectors.toList() );
                List<String> slaveids = all.stream().filter( i -> !i.isMasterType() )
                        .sorted( Comparator.comparing( ItilVO::getDisplayValue ) )
                        .map( i -> "" + i.getId() )
                        .collect( Collectors.toList() );
                allids.addAll( masterids );
                allids.addAll( slaveids );
            }
        }

        String myId = settings.getValue( "id" );
        // Removes the current row's own id, when settings provide one, so that keeping an existing
        // id is not reported as a duplicate.
        if(myId!=null) {
            // remove the id of this element:
            allids.remove( myId );
        }

        // Both actions open the same "itil.new" category and property groups. They differ only in
        // their property lists, mainly the hidden masterType value.
        ConfigAction actionAddMaster = new ConfigAction("itil.new.master", translator.translate( "AddItilMaster" ));
        ConfigAction actionAddSlave = new ConfigAction("itil.new.slave", translator.translate( "AddItilSlave" ));

        ConfigCategory itil = new ConfigCategory(0, "itil.new", translator.translate( "Itil" ), "ticket.values.itil");
        ArrayList<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
        propertyGroups.add( new ConfigPropertyGroup( 0, "itil.new.group", "" ) );
        propertyGroups.add( new ConfigPropertyGroup( 1, "itil.new.restrictions", translator.translate( "ItilRestrictionGroupTitle" ) ) );

        List<ConfigProperty> propertyList = new ArrayList<>();

        propertyList.add( propWith("SimpleText", translator.translate( "itil.name" ), "name", "") );
        propertyList.add( propWith("Hidden", translator.translate( "itil.protected" ), "protectedContent", "false") );
        propertyList.add( propWith("Boolean", translator.translate( "itil.autoclose" ), "autoclose", "false") );
        propertyList.add( propWith("MultiLineText", translator.translate( "itil.info" ), "info", "") );

        // A new row starts with id "-1". The hidden "allids" carries the JSON list that validate
        // compares the entered id against.
        propertyList.add(propWith( "Hidden", "id", "id", "-1"));
        propertyList.add(propWith( "Hidden", "allids", "allids", new Json().toJson( allids ) ));
        propertyList.add(propWith( "Hidden", "origImage", "origImage", "" ));


        List<ConfigProperty> restrictionsList = new ArrayList<>();
        restrictionsList.add( propWith("KeyLabel", null, "protectedContent.label", translator.translate( "itil.protected.label" )) );

        // Same default as in ITILConfigStructureProvider.getItilVOs: when nothing else is set,
        // only the all-users group is allowed.
        final Map<Type, Set<GUID>> restrictedTo = new HashMap<Type, Set<GUID>>() {
            {
                put( Type.group, new HashSet<>( Collections.singletonList( UsersAndGroups.GROUPID_ALLUSERS ) ) );

            }
        };

        String defaultRestrictedToJson = new Json().toJson( restrictedTo );

        restrictionsList.add( new ItilRestrictionsConfigProperty(3454356, "restrictions", "haha", defaultRestrictedToJson) );


        // Copied while the list still holds the seven shared properties. Master and non-master
        // lists then each get their own masterType value and their own icon property instance.
        List<ConfigProperty> slaveList = new ArrayList<>(propertyList);


        propertyList.add(propWith( "Hidden", "id", "masterType", "true" ));
        slaveList.add( propWith("Hidden", "id", "masterType", "false"));

        propertyList.add( new TicketValueIconConfigProperty(0, translator.translate( "ItilImage" ), 7));
        slaveList.add( new TicketValueIconConfigProperty(0, translator.translate( "ItilImage" ), 7));


        HashMap<String, List<ConfigProperty>> masterProperties = new HashMap<>();
        masterProperties.put("itil.new.group", propertyList);
        masterProperties.put("itil.new.restrictions", restrictionsList);

        HashMap<String, List<ConfigProperty>> slaveProperties = new HashMap<>();
        slaveProperties.put("itil.new.group", slaveList);
        // Both dialogs use the same restrictions property list instance.
        slaveProperties.put("itil.new.restrictions", restrictionsList);


        ArrayList<ConfigConditionAction> conditions;
        conditions = new ArrayList<>();

        ConditionGenerator generator = new ConditionGenerator();
        // The autoclose checkbox is shown only while masterType is "true", so it appears in the
        // master dialog only.
        conditions.add( generator.visibleActionFor( generator.createCondition().property("masterType").equals().value("true"), "autoclose" ) );

        ConfigCondition condition = generator.alwaysFalse();
        ConfigRowAction rowActionAddMaster = new ConfigRowAction(actionAddMaster, condition, itil, propertyGroups, masterProperties, conditions );
        ConfigRowAction rowActionAddSlave = new ConfigRowAction(actionAddSlave, null, itil, propertyGroups, slaveProperties, conditions );

        return new ConfigRowAction[] {rowActionAddMaster, rowActionAddSlave };

    }

    /**
     * The key becomes the property's key, and the type selects the editor (for example "Hidden" or
     * "Boolean"). Sort number 0 and null placeholder apply to every property built this way.
     */
    private static ConfigProperty propWith( String type, String label, String keyName, String value) {
        return new ConfigProperty(0, keyName, type, label, value, null, null);
    }

    private static ConfigProperty propWith( String type, String label, String keyName, String value, String placeholder) {
        return new ConfigProperty(0, keyName, type, label, value, null, placeholder);
    }
}
