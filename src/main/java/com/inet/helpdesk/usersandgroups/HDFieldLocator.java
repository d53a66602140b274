/*
 * Translates between the legacy Field enum and the newer usersandgroups Field objects, and derives
 * the translation keys under which field display names are stored. Two static maps are built once
 * at class load and only read afterwards; they provide the old-to-new and new-to-old lookups. A
 * translation key is a prefix (UF_ for user fields, TF_ for ticket fields, DF_ for device fields)
 * plus a suffix. getTranslationKeyForOldField goes through the old-to-new map and
 * getTranslationKeyForNewField whenever it can. getFieldToTranslateByTranslationKey works in
 * reverse by recomputing the key of every registered user or ticket field and comparing.
 */
package com.inet.helpdesk.usersandgroups;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Utility class for finding fields
 */
public class HDFieldLocator
{

    /**
     * Chosen in getTranslationKeyForOldField for old fields whose enum name starts with neither
     * TICKETDATA nor DEVICEDATA.
     */
    private static final String TRANSLATION_PREFIX_OTHER = "_";

    /**
     * Keys with this prefix make getFieldToTranslateByTranslationKey search only the registered
     * UserField extensions.
     */
    private static final String TRANSLATION_PREFIX_USERFIELD = "UF_";

    /**
     * Legacy device fields have no new field here, so they get keys only through the fixed names
     * in getTranslationKeyForOldField. getFieldToTranslateByTranslationKey returns null for keys
     * with this prefix.
     */
    private static final String TRANSLATION_PREFIX_DEVICEFIELD = "DF_";

    /**
     * Shared by keys from getTicketTranslationKey and by TICKETDATA keys from
     * getTranslationKeyForOldField. Keys with this prefix are looked up among TicketField and then
     * TicketAttribute extensions.
     */
    private static final String TRANSLATION_PREFIX_TICKETFIELD = "TF_";

    /**
     * Several old fields map to the same new field. Both TICKETDATA_CATEGORY and
     * TICKETDATA_CATEGORYID map to FIELD_CATEGORY_ID, and both resource entries map to
     * FIELD_RESOURCE_GUID. The double-brace initializer creates an anonymous LinkedHashMap subclass.
     */
    private static Map<Field, com.inet.usersandgroups.api.Field> dbKeyToFieldKey = new LinkedHashMap<Field, com.inet.usersandgroups.api.Field>()
    {
        {
            // Reordering the category or resource pairs below would change which old field
            // fieldKeyToDbKey returns for their shared new field.
            put( Field.USERDATA_EMAIL, UsersAndGroups.FIELD_EMAIL );
            put( Field.USERDATA_FIRSTNAME, UsersAndGroups.FIELD_FIRSTNAME );
            put( Field.USERDATA_LASTNAME, UsersAndGroups.FIELD_LASTNAME );
            put( Field.USERDATA_TELEPHONE, UsersAndGroups.FIELD_TELEPHONE );

            put( Field.USERDATA_COMPUTERNAME, HDUsersAndGroups.FIELD_COMPUTER_NAME );
            put( Field.USERDATA_COSTCENTRE, HDUsersAndGroups.FIELD_COST_CENTRE );
            put( Field.USERDATA_DEPARTMENT, HDUsersAndGroups.FIELD_DEPARTMENT );
            // The group and location entries map to id fields. Their _DISPLAYNAME counterparts
            // have no entry here; getTranslationKeyForOldField redirects them to these two.
            put( Field.USERDATA_GROUP, HDUsersAndGroups.FIELD_GROUP_ID );
            put( Field.USERDATA_IMPORT_NAME, HDUsersAndGroups.FIELD_IMPORT_NAME );
            put( Field.USERDATA_LANGUAGE, HDUsersAndGroups.FIELD_LANGUAGE );
            put( Field.USERDATA_LOCATION, HDUsersAndGroups.FIELD_LOCATION_ID );
            put( Field.USERDATA_ROOM, HDUsersAndGroups.FIELD_ROOM );

            put( Field.USERDATA_LUMPSUM1, HDUsersAndGroups.FIELD_LUMP_SUM_1 );
            put( Field.USERDATA_LUMPSUM2, HDUsersAndGroups.FIELD_LUMP_SUM_2 );
            put( Field.USERDATA_LUMPSUM3, HDUsersAndGroups.FIELD_LUMP_SUM_3 );

            // The custom user fields map one to one by number, so USERDATA_USERFIELD3 resolves
            // through FIELD_CUSTOM_3 to "UF_" followed by that field's key.
            put( Field.USERDATA_USERFIELD1, HDUsersAndGroups.FIELD_CUSTOM_1 );
            put( Field.USERDATA_USERFIELD2, HDUsersAndGroups.FIELD_CUSTOM_2 );
            put( Field.USERDATA_USERFIELD3, HDUsersAndGroups.FIELD_CUSTOM_3 );
            put( Field.USERDATA_USERFIELD4, HDUsersAndGroups.FIELD_CUSTOM_4 );
            put( Field.USERDATA_USERFIELD5, HDUsersAndGroups.FIELD_CUSTOM_5 );
            put( Field.USERDATA_USERFIELD6, HDUsersAndGroups.FIELD_CUSTOM_6 );
            put( Field.USERDATA_NOTE, UsersAndGroups.FIELD_NOTE );

            // Both category constants map to the id field, so both get the translation key
            // "TF_category".
            put( Field.TICKETDATA_CATEGORY, Tickets.FIELD_CATEGORY_ID );
            put( Field.TICKETDATA_CATEGORYID, Tickets.FIELD_CATEGORY_ID );
            put( Field.TICKETDATA_CLASSIFICATIONID, Tickets.FIELD_CLASSIFICATION_ID );
            put( Field.TICKETDATA_DEADLINE, Tickets.FIELD_DEADLINE );
            put( Field.TICKETDATA_DUETIME, Tickets.FIELD_TARGET_TIME );
            // None of the ATTRIBUTE_ constants mapped here is in getTicketTranslationKey's list,
            // so that method returns null for each of them.
            put( Field.TICKETDATA_HASATTACHMENTS, Tickets.ATTRIBUTE_ATTACHMENTS );
            put( Field.TICKETDATA_INQUIRYDATE, Tickets.ATTRIBUTE_INQUIRY_DATE );
            put( Field.TICKETDATA_ITILID, Tickets.FIELD_ITIL_ID );
            put( Field.TICKETDATA_LASTMODIFIED, Tickets.ATTRIBUTE_LAST_CHANGED );
            put( Field.TICKETDATA_LASTTEXTEDITOR, Tickets.ATTRIBUTE_LAST_EDITOR_GUID );
            put( Field.TICKETDATA_ORDERID, Tickets.ATTRIBUTE_BUNDLE_ID );
            put( Field.TICKETDATA_PRIORITYID, Tickets.FIELD_PRIORITY_ID );
            put( Field.TICKETDATA_REQUESTMAILACCOUNT, Tickets.ATTRIBUTE_EMAIL_EINGANG );
            // getTicketTranslationKey has no entry for FIELD_RESOURCE_GUID, so neither resource
            // variant has a TF_ key.
            put( Field.TICKETDATA_RESOURCEID_DISPLAYNAME, Tickets.FIELD_RESOURCE_GUID );
            put( Field.TICKETDATA_RESOURCEID, Tickets.FIELD_RESOURCE_GUID );
            put( Field.TICKETDATA_SPECIALFIELD, Tickets.FIELD_IDENTIFIER );
            put( Field.TICKETDATA_STATUSID, Tickets.ATTRIBUTE_STATUS_ID );
            put( Field.TICKETDATA_SUBJECT, Tickets.FIELD_SUBJECT );
            put( Field.TICKETDATA_SUMTIMES, Tickets.ATTRIBUTE_SUM_TIME );
            put( Field.TICKETDATA_TERMINVEREINBARUNG, Tickets.ATTRIBUTE_TERMINVEREINBARUNG );

            // Ticket custom fields 1 to 7 map by number and translate to "TF_custom1" through
            // "TF_custom7".
            put( Field.TICKETDATA_TICKETFIELD1, Tickets.FIELD_CUSTOM_1 );
            put( Field.TICKETDATA_TICKETFIELD2, Tickets.FIELD_CUSTOM_2 );
            put( Field.TICKETDATA_TICKETFIELD3, Tickets.FIELD_CUSTOM_3 );
            put( Field.TICKETDATA_TICKETFIELD4, Tickets.FIELD_CUSTOM_4 );
            put( Field.TICKETDATA_TICKETFIELD5, Tickets.FIELD_CUSTOM_5 );
            put( Field.TICKETDATA_TICKETFIELD6, Tickets.FIELD_CUSTOM_6 );
            put( Field.TICKETDATA_TICKETFIELD7, Tickets.FIELD_CUSTOM_7 );

            // getTranslationKeyForNewField yields null for the ticket id on every branch it can
            // take.
            put( Field.TICKETDATA_TICKETID, Tickets.ATTRIBUTE_TICKET_ID );
            put( Field.TICKETDATA_WORKFLOWTICKETID, Tickets.ATTRIBUTE_WORKFLOW_ID );
        }
    };

    /**
     * This map must be declared after dbKeyToFieldKey, because static initializers run in textual
     * order. When several old fields share a new field, the merge function keeps the last entry
     * put, which is the id variant.
     */
    private static Map<com.inet.usersandgroups.api.Field, Field> fieldKeyToDbKey = dbKeyToFieldKey.entrySet()
            .stream()
            .collect( Collectors.toMap( Map.Entry::getValue, Map.Entry::getKey, ( first, second ) -> second ) );

    /** Returns the new user field for the key of an old USERDATA database field */
    public static <T extends com.inet.usersandgroups.api.Field> T getUserFieldForDBKey( String dbKey )
    {
        // Only constants whose names start with USERDATA are searched, constants with a null key
        // are skipped, and the first equal key wins. A null dbKey matches nothing and therefore
        // throws.
        Optional<Field> field = Arrays.stream( Field.values() )
                .filter( f -> f.name().startsWith( "USERDATA" ) )
                .filter( f -> f.getKey() != null && f.getKey().equals( dbKey ) )
                .findFirst();
        if( field.isPresent() )
        {
            // A match can still return null when the constant has no map entry, as with
            // USERDATA_GROUP_DISPLAYNAME.
            return getFieldForOldDbField( field.get() );
        }
        else
        {
            throw new IllegalArgumentException( "No such field: " + dbKey );
        }
    }

    /** Returns the new field for the given old database field, or null if there is none */
    @SuppressWarnings("unchecked")
    public static <T extends com.inet.usersandgroups.api.Field> T getFieldForOldDbField( Field dbKey )
    {
        // The cast is unchecked: the caller's T decides the type, and a wrong T fails with
        // ClassCastException only where the result is used.
        return (T)dbKeyToFieldKey.get( dbKey );
    }

    /** Returns the old database field for the given new field, or null if there is none */
    public static Field getOldDbFieldForNewField( com.inet.usersandgroups.api.Field<?> fieldKey )
    {
        // For a new field shared by several old fields, this gives the later-put one; for example,
        // FIELD_CATEGORY_ID gives TICKETDATA_CATEGORYID.
        return fieldKeyToDbKey.get( fieldKey );
    }

    /**
     * Finds the correct translation key(s) to use for resolving display names for all templates, menues etc. for
     * the given field.
     *
     * @param field the key to get a translation key for
     * @return key used in language resources for getting the translation for the field
     */
    @Deprecated
    public static String getTranslationKeyForOldField( Field field )
    {
        com.inet.usersandgroups.api.Field<?> newKey = dbKeyToFieldKey.get( field );
        if( newKey != null )
        {
            // A mapped old field always returns here, even when its new field has no translation
            // key. For example, USERDATA_EMAIL maps to FIELD_EMAIL, which getUserTranslationKey
            // does not list, so the result is null.
            return getTranslationKeyForNewField( newKey );
        }

        switch( field )
        {
            // Display-name variants reuse the key of their base field through one recursive call.
            // For example, DEVICEDATA_TYPE_DISPLAYNAME becomes DEVICEDATA_TYPE, which becomes
            // "devicetype" below and then "DF_devicetype".
            case USERDATA_GROUP_DISPLAYNAME:
                return getTranslationKeyForOldField( Field.USERDATA_GROUP );
            case USERDATA_LOCATION_DISPLAYNAME:
                return getTranslationKeyForOldField( Field.USERDATA_LOCATION );
            case DEVICEDATA_TYPE_DISPLAYNAME:
                return getTranslationKeyForOldField( Field.DEVICEDATA_TYPE );
            // The empty default lets every other field fall through to the second switch.
            default:
        }

        String key;
        switch( field )
        {
            case DEVICEDATA_COMPUTERNAME:
                key = "computername";
                break;
            case DEVICEDATA_COSTCENTRE:
                key = "costcenter";
                break;
            case DEVICEDATA_DEVICEFIELD1:
                key = "custom1";
                break;
            case DEVICEDATA_DEVICEFIELD2:
                key = "custom2";
                break;
            case DEVICEDATA_DEVICEFIELD3:
                key = "custom3";
                break;
            case DEVICEDATA_DEVICEFIELD4:
                key = "custom4";
                break;
            case DEVICEDATA_DEVICEFIELD5:
                key = "custom5";
                break;
            case DEVICEDATA_DEVICEFIELD6:
                key = "custom6";
                break;
            case DEVICEDATA_DEVICEFIELD7:
                key = "custom7";
                break;
            case DEVICEDATA_DEVICEFIELD8:
                key = "custom8";
                break;
            case DEVICEDATA_DEVICEFIELD9:
                key = "custom9";
                break;
            case DEVICEDATA_DISPLAYNAME:
                key = "displayname";
                break;
            case DEVICEDATA_INVOICENUMBER:
                key = "invoicenumber";
                break;
            case DEVICEDATA_LICENSEID:
                key = "licenseid";
                break;
            case DEVICEDATA_PLANTNUMBER:
                key = "plantnumber";
                break;
            case DEVICEDATA_PRICE:
                key = "price";
                break;
            case DEVICEDATA_PURCHASEDATE:
                key = "purchasedate";
                break;
            case DEVICEDATA_ROOM:
                key = "room";
                break;
            case DEVICEDATA_SERIALNUMBER:
                key = "serialnumber";
                break;
            case DEVICEDATA_TYPE:
                key = "devicetype";
                break;
            case DEVICEDATA_WARRANTY:
                key = "warranty";
                break;
            // Old fields that are neither in dbKeyToFieldKey nor listed here have no translation
            // key.
            default:
                return null;
        }

        final String prefix;
        // The prefix comes from the enum constant's name, so each DEVICEDATA case above gets DF_;
        // for example, DEVICEDATA_PRICE gives "DF_price".
        if( field.name().startsWith( "TICKETDATA" ) )
        {
            prefix = TRANSLATION_PREFIX_TICKETFIELD;
        }
        else if( field.name().startsWith( "DEVICEDATA" ) )
        {
            prefix = TRANSLATION_PREFIX_DEVICEFIELD;
        }
        else
        {
            prefix = TRANSLATION_PREFIX_OTHER;
        }
        return prefix + key;
    }

    /**
     * Finds the correct translation key(s) to use for resolving display names for all templates, menues etc. for
     * the given field.
     *
     * @param fieldKey the key to get a translation key for
     * @return key used in language resources for getting the translation for the field. Is null if the field is not
     *       translatable through the Helpdesk
     */
    public static String getTranslationKeyForNewField( com.inet.usersandgroups.api.Field<?> fieldKey )
    {
        // Dispatch is by runtime type. ATTRIBUTE_TICKET_ID is tested by identity only after both
        // type checks, and any other field type throws UnsupportedOperationException, so callers
        // passing arbitrary fields must expect it.
        if( fieldKey instanceof UserField )
        {
            return getUserTranslationKey( fieldKey );
        }
        else if( fieldKey instanceof TicketField || fieldKey instanceof TicketAttribute )
        {
            return getTicketTranslationKey( fieldKey );
        }
        else if( fieldKey == Tickets.ATTRIBUTE_TICKET_ID )
        {
            // this field can not be resolved
            return null;
        }
        else
        {
            // unknown field type
            throw new UnsupportedOperationException( fieldKey.toString() );
        }

    }

    private static String getUserTranslationKey( com.inet.usersandgroups.api.Field<?> fieldKey )
    {
        // Fields are compared by identity, so only these exact instances qualify.
        String prefix = TRANSLATION_PREFIX_USERFIELD;
        // only these helpdesk user fields have a translation key
        if( fieldKey == HDUsersAndGroups.FIELD_COMPUTER_NAME || fieldKey == HDUsersAndGroups.FIELD_COST_CENTRE
                || fieldKey == HDUsersAndGroups.FIELD_CUSTOM_1 || fieldKey == HDUsersAndGroups.FIELD_CUSTOM_2
                || fieldKey == HDUsersAndGroups.FIELD_CUSTOM_3 || fieldKey == HDUsersAndGroups.FIELD_CUSTOM_4
                || fieldKey == HDUsersAndGroups.FIELD_CUSTOM_5 || fieldKey == HDUsersAndGroups.FIELD_CUSTOM_6
                || fieldKey == HDUsersAndGroups.FIELD_DEPARTMENT || fieldKey == HDUsersAndGroups.FIELD_GROUP_ID
                || fieldKey == HDUsersAndGroups.FIELD_LOCATION_ID || fieldKey == HDUsersAndGroups.FIELD_LUMP_SUM_1
                || fieldKey == HDUsersAndGroups.FIELD_LUMP_SUM_2 || fieldKey == HDUsersAndGroups.FIELD_LUMP_SUM_3
                || fieldKey == HDUsersAndGroups.FIELD_ROOM )
        {
            // The suffix is the field's own key; for example, FIELD_ROOM gives "UF_" followed by
            // FIELD_ROOM.getKey().
            return prefix + fieldKey.getKey();
        }
        // Any user field not listed above, such as FIELD_EMAIL or FIELD_TELEPHONE, gets null.
        return null;
    }

    private static String getTicketTranslationKey( com.inet.usersandgroups.api.Field<?> fieldKey )
    {
        // Unlike user keys, ticket suffixes are fixed names rather than the field's getKey(); for
        // example, FIELD_TARGET_TIME gives "TF_duetime" and FIELD_IDENTIFIER gives
        // "TF_specialfield".
        String prefix = TRANSLATION_PREFIX_TICKETFIELD;
        if( fieldKey == Tickets.FIELD_PRIORITY_ID )
        {
            return prefix + "priority";
        }
        else if( fieldKey == Tickets.FIELD_CATEGORY_ID )
        {
            return prefix + "category";
        }
        else if( fieldKey == Tickets.FIELD_CUSTOM_1 )
        {
            return prefix + "custom1";
        }
        else if( fieldKey == Tickets.FIELD_CUSTOM_2 )
        {
            return prefix + "custom2";
        }
        else if( fieldKey == Tickets.FIELD_CUSTOM_3 )
        {
            return prefix + "custom3";
        }
        else if( fieldKey == Tickets.FIELD_CUSTOM_4 )
        {
            return prefix + "custom4";
        }
        else if( fieldKey == Tickets.FIELD_CUSTOM_5 )
        {
            return prefix + "custom5";
        }
        else if( fieldKey == Tickets.FIELD_CUSTOM_6 )
        {
            return prefix + "custom6";
        }
        else if( fieldKey == Tickets.FIELD_CUSTOM_7 )
        {
            return prefix + "custom7";
        }
        else if( fieldKey == Tickets.FIELD_ITIL_ID )
        {
            return prefix + "itil";
        }
        else if( fieldKey == Tickets.FIELD_CLASSIFICATION_ID )
        {
            return prefix + "classification";
        }
        else if( fieldKey == Tickets.FIELD_TARGET_TIME )
        {
            return prefix + "duetime";
        }
        else if( fieldKey == Tickets.FIELD_IDENTIFIER )
        {
            return prefix + "specialfield";
        }
        // Ticket fields not listed, such as FIELD_SUBJECT or FIELD_DEADLINE, get null.
        return null;
    }

    /**
     * Get the field for the given translation key. This is only for fields with translation keys created by the Helpdesk
     *
     * @param translationKey the translation key to find the field for
     * @return the field for the given translation key, or null if there is no field for the key
     */
    public static com.inet.usersandgroups.api.Field getFieldToTranslateByTranslationKey( String translationKey )
    {
        // translationKey must not be null. Keys with the DF_ or "_" prefix match neither branch
        // and yield null. The search recomputes the key of every registered field, so its cost
        // grows with the number of extensions, and the first match wins.
        if( translationKey.startsWith( TRANSLATION_PREFIX_USERFIELD ) )
        {
            for( com.inet.usersandgroups.api.Field f : DynamicExtensionManager.getInstance()
                    .get( UserField.class ) )
            {
                String key = getTranslationKeyForNewField( f );
                // The null check skips registered fields that have no translation key.
                if( key != null && key.equals( translationKey ) )
                {
                    return f;
                }
            }
        }
        else if( translationKey.startsWith( TRANSLATION_PREFIX_TICKETFIELD ) )
        {
            // For example, "TF_category" returns Tickets.FIELD_CATEGORY_ID if that field is
            // registered as a TicketField extension.
            for( com.inet.usersandgroups.api.Field f : DynamicExtensionManager.getInstance()
                    .get( TicketField.class ) )
            {
                String key = getTranslationKeyForNewField( f );
                if( key != null && key.equals( translationKey ) )
                {
                    return f;
                }
            }
            // TicketAttribute extensions are searched only when no TicketField matched.
            for( com.inet.usersandgroups.api.Field f : DynamicExtensionManager.getInstance()
                    .get( TicketAttribute.class ) )
            {
                String key = getTranslationKeyForNewField( f );
                if( key != null && key.equals( translationKey ) )
                {
                    return f;
                }
            }
        }
        return null;
    }
}
