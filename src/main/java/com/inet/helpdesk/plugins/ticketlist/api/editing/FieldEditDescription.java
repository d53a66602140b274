package com.inet.helpdesk.plugins.ticketlist.api.editing;

import com.inet.annotations.JsonData;

/**
 * A field of an edit mask: its key, the kind of editor the client shows for it, its label and its tooltip.
 */
@JsonData
public class FieldEditDescription
{
    private String key;

    private String editorType;

    private String label;

    private String tooltip;

    /**
     * @param key the key of the field
     * @param editorType the kind of editor, for example "htmltext" or "attachmentsadd"
     * @param label the label
     * @param tooltip the tooltip, null for none
     */
    public FieldEditDescription( String key, String editorType, String label, String tooltip )
    {
        this.key = key;
        this.editorType = editorType;
        this.label = label;
        this.tooltip = tooltip;
    }
}
