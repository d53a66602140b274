package com.inet.helpdesk.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.http.upload.AttachmentDescription;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data object used as input for the POST request of extension action "apply".
 *
 */
@JsonData
public class HelpDeskTicketApplyActionRequestData
{
    private String              text;          // text of the new reastep

    private boolean             htmlContent = false;     // true if text is html data

    /**
     * Compared by exact equality with ActionVO.getUniqueID when applying. A null or unknown ID
     * ends in the actionNotFound error.
     */
    private String              actionId;      // id of the action to apply

    /**
     * Null means no simulation. It is only honoured when the caller is the privileged account; any
     * other caller who sends it gets an error.
     */
    private GUID                userGUID = null;        // the user guid used for simulation

    /**
     * The maps and list default to empty, so a request that omits these keys leaves them empty
     * rather than null. The getters return these same instances, not copies.
     */
    private Map<String, String>  stepFields    = new HashMap<>(); // field values of the new reastep

    private Map<String, String>  ticketFields  = new HashMap<>(); // field values of changed ticket field

    private Map<String, String>  actionArguments = new HashMap<>(); // string values of the extension arguments

    private List<AttachmentDescription>  attachments = new ArrayList<>(); // attachment of the new reastep

    private HelpDeskTicketApplyActionRequestData() {}  // private for json mapper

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
     * @return the actionId
     */
    public String getActionId()
    {
        return actionId;
    }

    /**
     * @return the userGUID to be simulated
     */
    public GUID getUserGUID()
    {
        return userGUID;
    }

    /**
     * @return the stepFields
     */
    public Map<String, String> getStepFields()
    {
        return stepFields;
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
