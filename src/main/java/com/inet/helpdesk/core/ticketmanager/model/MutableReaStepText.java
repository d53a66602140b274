package com.inet.helpdesk.core.ticketmanager.model;

/**
 * The text of a rea step while it is being written: plain text or html content.
 */
public class MutableReaStepText
{
    private String  text;

    private boolean html;

    private MutableReaStepText( String text, boolean html )
    {
        this.text = text == null ? "" : text;
        this.html = html;
    }

    /**
     * @param text the text, null for an empty one
     * @param html whether the text is html
     * @return the new text
     */
    public static MutableReaStepText of( String text, boolean html )
    {
        return new MutableReaStepText( text, html );
    }

    /**
     * @return a new empty plain text
     */
    public static MutableReaStepText empty()
    {
        return new MutableReaStepText( "", false );
    }

    /**
     * @return the text, never null
     */
    public String getText()
    {
        return text;
    }

    /**
     * @param text the new text, null for an empty one
     * @param html whether the new text is html
     */
    public void setText( String text, boolean html )
    {
        this.text = text == null ? "" : text;
        this.html = html;
    }

    /**
     * @param text the new text, null for an empty one; whether it is html stays
     */
    public void setText( String text )
    {
        this.text = text == null ? "" : text;
    }

    /**
     * @param html whether the text is html
     */
    public void setIsHtml( boolean html )
    {
        this.html = html;
    }

    /**
     * @return whether the text is html
     */
    public boolean isHtml()
    {
        return html;
    }

    /**
     * @return whether the text is html
     */
    public boolean hasHtmlContent()
    {
        return html;
    }

    /**
     * @return the text as value object
     */
    public ReaStepTextVO toVO()
    {
        return ReaStepTextVO.of( text, html );
    }

    @Override
    public int hashCode()
    {
        return text.hashCode() * 31 + ( html ? 1 : 0 );
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof MutableReaStepText && ( (MutableReaStepText)obj ).text.equals( text ) && ( (MutableReaStepText)obj ).html == html;
    }
}
