package com.inet.helpdesk.config.autotext.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.inet.annotations.JsonData;
import com.inet.http.upload.AttachmentDescription;

/**
 * The request to save an auto text: its header data, the values of the mask ("htmleditor" is the HTML content),
 * the files added as the parts "attachment0", "attachment1", ... of the request, the names of the attachments to
 * delete, and for a duplicate the id of the auto text whose attachments are copied. The duplicate id has the same
 * JSON name "duplicateAutotextId" as in {@link CreateOrEditAutoTextRequest}.
 */
@JsonData
public class SaveAutoTextsRequest
{
    private AutoTextDescription         autoTextDescription;

    private HashMap<String, String>     fieldValues;

    private List<AttachmentDescription> attachments;

    private ArrayList<String>           deleteAttachments;

    private Integer                     duplicateAutotextId;

    /**
     * @return the header data; its id is null for a new auto text
     */
    public AutoTextDescription getAutoTextDescription()
    {
        return autoTextDescription;
    }

    /**
     * @return the values of the mask by field key
     */
    public HashMap<String, String> getFieldValues()
    {
        return fieldValues;
    }

    /**
     * @return the files added, in the order of the request parts "attachment0", "attachment1", ...; may be null
     */
    public List<AttachmentDescription> getAttachments()
    {
        return attachments;
    }

    /**
     * @return the file names of the attachments to delete, may be null
     */
    public ArrayList<String> getDeleteAttachments()
    {
        return deleteAttachments;
    }

    /**
     * @return the id of the auto text whose attachments are copied, null if this is no duplicate
     */
    public Integer getDuplicatedAutotextId()
    {
        return duplicateAutotextId;
    }
}
