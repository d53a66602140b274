package com.inet.helpdesk.ticketmanager.dupcontent;

/**
 * A text that new content is compared with: the id of its step, the text and whether it is HTML.
 */
public class IdContent
{
    private final int     id;

    private final String  content;

    private final boolean html;

    /**
     * @param id the id of the step of the text
     * @param content the text
     * @param html whether the text is HTML
     */
    public IdContent( int id, String content, boolean html )
    {
        this.id = id;
        this.content = content == null ? "" : content;
        this.html = html;
    }

    /**
     * @return the id of the step of the text
     */
    public int getId()
    {
        return id;
    }

    /**
     * @return the text
     */
    public String getContent()
    {
        return content;
    }

    /**
     * @return whether the text is HTML
     */
    public boolean isHtml()
    {
        return html;
    }
}
