package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.id.GUID;

import java.util.List;
import java.util.Map;

/**
 * Only hint is allowed for editing. Editing is not possible.
 *
 */
public class HintOnlyFieldEditDefinition extends FieldEditDefinition
{
    /**
     * The hint replaces the edit field, so this definition never changes a ticket.
     */
    private String fieldKey;

    private String editHint;

    /**
     * @param fieldKey to use
     * @param editHint hint for that field
     */
    public HintOnlyFieldEditDefinition( String fieldKey, String editHint )
    {
        this.fieldKey = fieldKey;
        this.editHint = editHint;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFieldKey()
    {
        return fieldKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        // Empty, because only the hint is shown.
        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayType()
    {
        // Reports a text type even though editing never happens here; the hint takes the place of
        // the field.
        return FieldEditDefinition.TEXTINPUT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
    {
        // Nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateCurrentValue( TicketVO ticket, GUID updaterGuid, Map<String, String> values )
    {
        // Nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable( List<TicketVO> tickets )
    {
        // because we always have an hint instead of a input field this should not be executed
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEditHint( List<TicketVO> tickets )
    {
        // Returns the constructor's hint whatever the tickets, including null.
        return editHint;
    }
}
