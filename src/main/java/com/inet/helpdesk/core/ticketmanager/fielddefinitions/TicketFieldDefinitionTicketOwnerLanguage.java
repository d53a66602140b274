package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Map;

/**
 * Showing the language of the customer.
 */
public class TicketFieldDefinitionTicketOwnerLanguage extends AbstractTicketFieldDefinitionForTicketOwner {

    /**
     * @param def The field definition of the user field that should be displayed.
     * @param prio used only for field order. May have duplicates
     */
    public TicketFieldDefinitionTicketOwnerLanguage(UserFieldDefinition<?> def, int prio) {
        super(def, prio);
    }

    @Override
    public String getDisplayValue(TicketVO ticket) {
        GUID ownerID = ticket.getOwnerID();
        if (ownerID == null) {
            // no owner
            return null;
        }
        UserAccount user = UserManager.getInstance().getUserAccount(ownerID);

        // Maps each language key to its display label. It is fetched even when the user turns out
        // to be null.
        Map<?, String> languages = HDUsersAndGroups.FIELD_LANGUAGE.getSearchTag().getMapData();

        if (user != null) {
            String languageKey = user.getValue(HDUsersAndGroups.FIELD_LANGUAGE);
            // A language key that is not in the map gives null, so the cell stays empty.
            return languages.get(languageKey);
        }

        return null;
    }

}
