/*
 * Offers a user's language as a select field in the master-data panel. The choices come from the
 * map data of the language field's search tag, which maps a language code to its display name. A
 * missing or empty language, whether read from the account or received from the client, becomes
 * FieldLanguage.DEFAULT_VALUE. FieldUtils filters and pages the options, and the field can be
 * edited for several users at once.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.field.FieldUtils;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.user.fields.FieldLanguage;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Map;

/**
 * The language of a user, chosen among the languages of the HelpDesk (tblSprachen). A user without
 * a language has "xx", which stands for the language of the client.
 */
public class LanguageUserFieldDefinition extends SelectUserFieldDefinition<String> implements HDUserFieldDefinition
{
    /**
     * @param priority the position in the panel of the master data
     */
    public LanguageUserFieldDefinition( int priority )
    {
        super( "user.masterdata", HDUsersAndGroups.FIELD_LANGUAGE, priority );
    }

    @Override
    public SelectOption getValue( UserAccount userAccount )
    {
        // Null and empty values both fall back to the default, so the select always shows a
        // selection.
        String value = userAccount == null ? null : userAccount.getValue( HDUsersAndGroups.FIELD_LANGUAGE );
        if( StringFunctions.isEmpty( value ) )
        {
            value = FieldLanguage.DEFAULT_VALUE;
        }
        Map<String, String> languages = HDUsersAndGroups.FIELD_LANGUAGE.getSearchTag().getMapData();
        // The label is looked up in the same map as the options; a code missing from the map gives
        // a null label.
        return new SelectOption( value, languages.get( value ) );
    }

    @Override
    public SelectOptionResult getOptions( UserAccount userAccount, String searchTerm, int currentSize, int chunkSize )
    {
        Map<String, String> languages = HDUsersAndGroups.FIELD_LANGUAGE.getSearchTag().getMapData();
        // Filtering and paging run over the same map that getValue uses for labels.
        return FieldUtils.getOptions( searchTerm, currentSize, chunkSize, languages );
    }

    @Override
    public String convertFromString( String json )
    {
        if( StringFunctions.isEmpty( json ) )
        {
            return FieldLanguage.DEFAULT_VALUE;
        }
        SelectOption option = new Json().fromJson( json, SelectOption.class );
        // An option with an empty value also falls back to the default, so the stored language is
        // never empty.
        return StringFunctions.isEmpty( option.getValue() ) ? FieldLanguage.DEFAULT_VALUE : option.getValue();
    }

    @Override
    public boolean isBatchEditable()
    {
        // Returning true lets the language be set in a batch edit of several users.
        return true;
    }
}
