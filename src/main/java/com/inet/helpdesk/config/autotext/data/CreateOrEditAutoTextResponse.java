package com.inet.helpdesk.config.autotext.data;

import java.util.HashMap;
import java.util.List;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.plugins.ticketlist.api.editing.FieldEditDescription;

/**
 * The edit mask of an auto text: its header data, the groups to choose from, the fields of the mask with their
 * values, the placeholders, the stored attachments and what the user may do. It is read-only until the handler
 * allows editing.
 */
@JsonData
public class CreateOrEditAutoTextResponse
{
    private AutoTextDescription                   autoTextDescription;

    private List<String>                          groups;

    private List<SavedAttachmentData>             existingAttachments;

    private HashMap<String, FieldEditDescription> fieldDescriptions;

    private HashMap<String, String>               fieldValues;

    private List<AutoTextPlaceholder>             autoTextPlaceholder;

    private boolean                               isReadOnly = true;

    private boolean                               canShare;

    /**
     * @param autoTextDescription the header data of the auto text
     */
    public void setAutoTextDescription( AutoTextDescription autoTextDescription )
    {
        this.autoTextDescription = autoTextDescription;
    }

    /**
     * @param groups the groups of the auto texts the user sees
     */
    public void setGroups( List<String> groups )
    {
        this.groups = groups;
    }

    /**
     * @param existingAttachments the stored attachments of the auto text
     */
    public void setExistingAttachments( List<SavedAttachmentData> existingAttachments )
    {
        this.existingAttachments = existingAttachments;
    }

    /**
     * @param fieldDescriptions the fields of the mask by key
     */
    public void setFieldDescriptions( HashMap<String, FieldEditDescription> fieldDescriptions )
    {
        this.fieldDescriptions = fieldDescriptions;
    }

    /**
     * @param fieldValues the values of the fields by key
     */
    public void setFieldValues( HashMap<String, String> fieldValues )
    {
        this.fieldValues = fieldValues;
    }

    /**
     * @param autoTextPlaceholder the placeholders, in groups
     */
    public void setAutoTextPlaceholder( List<AutoTextPlaceholder> autoTextPlaceholder )
    {
        this.autoTextPlaceholder = autoTextPlaceholder;
    }

    /**
     * @param isReadOnly whether the user may only view the auto text
     */
    public void setIsReadOnly( boolean isReadOnly )
    {
        this.isReadOnly = isReadOnly;
    }

    /**
     * @param canShare whether the user may share the auto text with users and groups
     */
    public void setCanShare( boolean canShare )
    {
        this.canShare = canShare;
    }
}
