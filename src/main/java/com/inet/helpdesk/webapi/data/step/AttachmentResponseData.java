package com.inet.helpdesk.webapi.data.step;

import com.inet.annotations.JsonData;

/**
 * An attachment of a ticket step in the response of the GET request on the /ticket/&lt;id&gt;/steps/&lt;stepId&gt;
 * endpoint.
 */
@JsonData
public class AttachmentResponseData
{
    private Integer stepId;       // the step the attachment belongs to

    private String  name;         // the file name

    private long    length;       // the size in bytes

    private long    lastModified; // the time of the last change in milliseconds

    private String  url;          // the URL encoded RESTful path under which the attachment is served

    private boolean embedded;     // true: an image shown inside the HTML text of the step

    /**
     * Creates the data of an attachment.
     *
     * @param stepId the step the attachment belongs to
     * @param name the file name
     * @param length the size in bytes
     * @param lastModified the time of the last change in milliseconds
     * @param url the URL encoded RESTful path of the attachment
     * @param embedded whether it is an image shown inside the HTML text of the step
     */
    public AttachmentResponseData( Integer stepId, String name, long length, long lastModified, String url, boolean embedded )
    {
        this.stepId = stepId;
        this.name = name;
        this.length = length;
        this.lastModified = lastModified;
        this.url = url;
        this.embedded = embedded;
    }

    /**
     * @return the step the attachment belongs to
     */
    public Integer getStepId()
    {
        return stepId;
    }
}
