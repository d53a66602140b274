package com.inet.helpdesk.webapi.data.step;

import com.inet.annotations.JsonData;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttribute;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.plugin.ServerPluginManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Response for the GET request on the /ticket/<id>/step endpoint.
 *
 */
@JsonData
public class TicketStepDetailedEntryResponseData extends TicketStepEntryResponseData
{
    private String                           text;        // text of the reastep

    private boolean                          htmlContent; // true: text is html data

    private String                           actionDisplayName; // the display name of the action done in the reastep

    private Map<String, Object>              attributes = new HashMap<>(); // the requested attributes

    private Map<String, Object>              fields     = new HashMap<>(); // the requested fields
    
    /**
     * Leaves every member at its default, including a null actionDisplayName, and does no action
     * lookup.
     */
    protected TicketStepDetailedEntryResponseData( ) {
        
    }
    
    /**
     * @param reaStep the reastep the data is taken from
     */
    public TicketStepDetailedEntryResponseData( ReaStepVO reaStep )
    {
        super( reaStep );
        // The action's display name is resolved once, at construction, from the step's action ID.
        actionDisplayName = ActionManager.getInstance().get( reaStep.getActionID() ).getDisplayValue();
    }

    /**
     * Create an instance of this output object from a given {@link ReaStepVO} object
     * 
     * @param reaStepsForTicket {@link ReaStepVO} object where the data should be obtained from
     * @param reaStepText the text and information about if this is html or plain text
     * @param inlineImages true, if images of html should be converted as inline data
     * @param requestedFields List of all requested field and attribute keys that should be included in the data of the
     *            result
     * @param attachments attachments of this step, null if the attachments plugin is not loaded
     * @return {@link TicketStepDetailedEntryResponseData} with all requested field and attribute values
     */
    public static TicketStepDetailedEntryResponseData from( ReaStepVO reaStepsForTicket, ReaStepTextVO reaStepText,
                                                        boolean inlineImages,
                                                        List<String> requestedFields,
                                                        List<AttachmentResponseData> attachments )
    {
        TicketStepDetailedEntryResponseData data = new TicketStepDetailedEntryResponseData( reaStepsForTicket );
        // Without step text, text stays null and htmlContent stays false.
        if( reaStepText != null )
        {
            data.htmlContent = reaStepText.hasHtmlContent();
            data.text = reaStepText.getText();
            // without specifying the host in the URL we will obtain inline data for all embedded images
            if( data.htmlContent && inlineImages )
            {
                // Inlining happens only for HTML text. If the URL ever failed to build, the raw
                // HTML would be kept.
                try
                {
                    data.text =
                                 HtmlConverter.html2inlinedHtml( data.text,
                                                                 true,
                                                                 new URL( "attachment://" ) );
                }
                catch( MalformedURLException e )
                {
                    // ignore error because "attachment://" definitely is a correct URL
                }
            }
        }
        
        Set<ReaStepAttribute<Object>> includedAttributes = reaStepsForTicket.getIncludedAttributes();
        // Narrows the included attributes to the requested keys before any values are read.
        includedAttributes.removeIf( a -> !requestedFields.contains( a.getKey() ) );
        for( ReaStepAttribute<Object> reaStepAttribute : includedAttributes )
        {
            Object value = HelpDeskWebAPIHelper.getValidAPIObject( reaStepsForTicket.getAttribute( reaStepAttribute ) );
            if( value != null )
            {
                data.attributes.put( reaStepAttribute.getKey(), value );
            }
        }

        // Candidates are all registered ReaStepField instances, filtered by key; a requested key
        // with no registered field is ignored.
        List<ReaStepField> reaStepFields = ServerPluginManager.getInstance().get( ReaStepField.class );
        reaStepFields.removeIf( e->!requestedFields.contains( e.getKey() ) );
        for( ReaStepField<?> reaStepField : reaStepFields )
        {
            Object value = HelpDeskWebAPIHelper.getValidAPIObject( reaStepsForTicket.getValue( reaStepField ) );
            if( value != null )
            {
                data.fields.put( reaStepField.getKey(), value );
            }
        }
        // attachments is null when the attachments plugin is not loaded. The list is added only when non-empty, and
        // because it is put last it replaces a step field whose key is "attachments".
        if (attachments != null && attachments.size() > 0 )
        {
            data.fields.put( "attachments", attachments );
        }

        return data;
    }
}
