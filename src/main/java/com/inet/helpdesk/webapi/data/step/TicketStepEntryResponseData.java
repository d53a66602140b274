package com.inet.helpdesk.webapi.data.step;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.id.GUID;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A step of a ticket in the response of the GET request on the /ticket/&lt;id&gt;/steps endpoint.
 */
@JsonData
public class TicketStepEntryResponseData
{
    private int    id;              // ID of the step

    private int    ticketId;        // ID of the ticket the step was made in

    private int    actionId;        // ID of the action done in the step

    private long   startDate;       // start of the processing time in milliseconds

    private long   endDate;         // end of the processing time in milliseconds

    private GUID   userGUID;        // the user who made the step, null if unknown

    private String userDisplayName; // the display name of the user

    private String description;     // the description of the step

    /**
     * Leaves every member at its default.
     */
    protected TicketStepEntryResponseData()
    {
    }

    /**
     * @param reaStep the step the data is taken from
     */
    public TicketStepEntryResponseData( ReaStepVO reaStep )
    {
        id = reaStep.getID();
        ticketId = reaStep.getOrgBunID();
        actionId = reaStep.getActionID();
        startDate = reaStep.getStartDate();
        endDate = reaStep.getEndDate();
        userGUID = reaStep.getUserID();
        userDisplayName = reaStep.getDisplayName();
        description = reaStep.getDescription();
    }

    /**
     * Create the output objects of steps.
     *
     * @param reaSteps the steps, in the order of the output
     * @return the data of each step
     */
    public static List<TicketStepEntryResponseData> from( List<ReaStepVO> reaSteps )
    {
        return reaSteps.stream().map( TicketStepEntryResponseData::new ).collect( Collectors.toList() );
    }
}
