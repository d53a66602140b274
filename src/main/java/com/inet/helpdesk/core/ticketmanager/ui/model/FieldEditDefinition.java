package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *  Abstract class for pre defined editing definitions
 *
 */
@InternalApi
public abstract class FieldEditDefinition
{
    /**
     * Simple text
     */
    public static final String TEXTINPUT = "textinput";

    /**
     * A drop-down select control
     */
    public static final String SELECT = "select";

    /**
     * A selectbox control
     */
    public static final String SELECT_MULTI = "selectmulti";

    /**
     * A simple one line texteditor
     */
    public static final String SELECT_EDITABLE = "selecteditable";

    /**
     * Date picker
     */
    public static final String DATEVALUE = "datevalue";

    /**
     * An owner value
     */
    public static final String OWNER = "ticketowner";

    /**
     * like SELECT but defaults to 0 and does not include "no value"
     */
    public static final String ITILSELECT = "itilselect";

    /**
     * boolean values
     */
    public static final String BOOLEAN = "boolean";

    /**
     * Returns the key of the field in the ticket
     *
     * @return the key of the ticket field
     */
    public abstract String getFieldKey();

    /**
     * Returns the displayable name of the field
     *
     * @return displayable name
     */
    public abstract String getDisplayName();

    /**
     * return the type, use constants of this class to be guaranteed that it is working
     *
     * @return the type to display (constant)
     */
    public abstract String getDisplayType();

    /**
     * Update the field in the ticketData with given values
     *
     * @param ticketData the ticketData
     * @param values the values
     */
    public abstract void updateTicketData( MutableTicketData ticketData, @Nonnull Map<String, String> values );

    /**
     * If the field has to be transformed from a string representation
     * to its required format then do it here
     * @param valueToConvert the value to convert
     *
     * @return converted value
     */
    public String convertStringValueToRequiredValueFormat( String valueToConvert )
    {
        // By default the string is used unchanged.
        return valueToConvert;
    }

    /**
     * Update the field in the ticketData with given values
     *
     * @param ticket the ticket
     * @param updaterGuid The GUID of the user that is about to update the ticket field
     * @param values the values
     */
    public abstract void updateCurrentValue( @Nullable TicketVO ticket, @Nullable GUID updaterGuid, @Nonnull Map<String, String> values );

    /**
     * Return the hint that should be display instead of a edit field. For this definition {@link #getDisplayType()} Types
     * like {@link #TEXTINPUT} fit more.
     *
     * @param tickets All tickets that should be edit(bulk edit)
     * @return hint or null if it is available while bulk edit
     */
    @Nullable
    public String getEditHint( @Nullable List<TicketVO> tickets )
    {
        // Null means editing is allowed; a non-null hint replaces the edit field.
        return null;
    }

    /**
     * Get if this field is available for all {@code tickets}. Or this field is visible for the current user while tickets is null.
     * Only supporters can edit the fields, and only if the update action is allowed for all given tickets.
     *
     * @param tickets The tickets that can be updated / could be updated; can be null if no ticket exists
     * @return true if this field is available for all tickets
     */
    public boolean isAvailable( List<TicketVO> tickets )
    {
        // Non-supporters never get the field, whatever the tickets.
        boolean isSupporter = HDUsersAndGroups.isSupporter( UserManager.getInstance().getCurrentUserAccount() );
        // With null tickets only the supporter check applies. An empty list also leaves a
        // supporter with access.
        if( isSupporter && tickets != null )
        {
            ActionVO updateAction = ActionManager.getInstance().get( -29 );
            for( TicketVO ticket : tickets )
            {
                // A non-null result from checkAction counts as a refusal. One refused ticket hides
                // the field for the whole bulk edit.
                if( TicketManager.getTicketActionChecker()
                                 .checkAction( updateAction, ticket, TicketManager.getTicketPermissionChecker()
                                                                                  .getTicketPermissionInfo( ticket ) ) != null )
                {
                    return false;
                }
            }
        }
        return isSupporter;
    }
}
