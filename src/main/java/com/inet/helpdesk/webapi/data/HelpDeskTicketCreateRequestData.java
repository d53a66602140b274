package com.inet.helpdesk.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.http.upload.AttachmentDescription;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data object used as input for the POST request of extension action "create".
 *
 */
@JsonData
public class HelpDeskTicketCreateRequestData
{
    /**
     * Stays null if the JSON has no text.
     */
    private String              text;          // text of the new reastep
    
    private boolean             htmlContent = false;     // true if text is html data

    /**
     * Null unless the JSON supplies an owner.
     */
    private GUID                ownerGUID = null;    // the owner guid the ticket is created for

    /**
     * The collections default to empty, so omitted keys leave them empty. The getters hand out
     * these same instances.
     */
    private Map<String, String>  ticketFields  = new HashMap<>(); // field values of changed ticket field

    private Map<String, String>  actionArguments = new HashMap<>(); // string values of the extension arguments

    private List<AttachmentDescription>  attachments = new ArrayList<>(); // attachment of the new ticket

    private HelpDeskTicketCreateRequestData() {}  // private for json mapper
    
    /**
     * @return the text
     */
    public String getText()
    {
        return text;
    }
    
    /**
     * @return the htmlContent
     */
    public boolean isHtmlContent()
    {
        return htmlContent;
    }

    /**
     * @return the owner guid the ticket is created for
     */
    public GUID getOwnerGUID()
    {
        return ownerGUID;
    }
    
    /**
     * @return the ticketFields
     */
    public Map<String, String> getTicketFields()
    {
        return ticketFields;
    }

    /**
     * Getter for actionArguments
     * @return the actionArguments
     */
    public Map<String, String> getActionArguments()
    {
        return actionArguments;
    }

    /**
     * @return the attachments
     */
    public List<AttachmentDescription> getAttachments()
    {
        return attachments;
    }
    
}
