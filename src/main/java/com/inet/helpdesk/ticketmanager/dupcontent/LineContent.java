package com.inet.helpdesk.ticketmanager.dupcontent;

/**
 * One line of a parsed text with the text it shows: runs of white space count as one space, so lines are compared
 * by their words. The word count are the words of the text and the extra count the parser gives (for example for
 * table rows).
 */
class LineContent extends TagPosition
{
    private final StringBuilder text = new StringBuilder();

    private int                 extraWordCount;

    private String              normalized;

    /**
     * @param parent the enclosing element
     * @param from the position of the first character
     */
    LineContent( TagPosition parent, int from )
    {
        super( parent, from );
    }

    /**
     * @param data the characters to add
     */
    void addText( char[] data )
    {
        addText( data, 0, data.length );
    }

    /**
     * @param data the characters
     * @param from the index of the first character to add
     * @param to the index after the last character to add
     */
    void addText( char[] data, int from, int to )
    {
        if( to <= from )
        {
            return;
        }
        if( text.length() > 0 )
        {
            text.append( ' ' );
        }
        text.append( data, from, to - from );
        normalized = null;
    }

    /**
     * @param count the words to add to the count
     */
    void addWordCount( int count )
    {
        extraWordCount += count;
    }

    /**
     * @return the words of the line
     */
    int getWordCount()
    {
        String line = getNormalizedText();
        int words = line.isEmpty() ? 0 : line.split( " " ).length;
        return words + extraWordCount;
    }

    private String getNormalizedText()
    {
        if( normalized == null )
        {
            normalized = text.toString().replace( '\u00a0', ' ' ).replaceAll( "\\s+", " " ).trim();
        }
        return normalized;
    }

    /**
     * @param other another line
     * @return whether the other line shows the same text
     */
    boolean lineEquals( LineContent other )
    {
        return other != null && getNormalizedText().equals( other.getNormalizedText() );
    }

    @Override
    public int hashCode()
    {
        return getNormalizedText().hashCode() * 31 + getWordCount();
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof LineContent && lineEquals( (LineContent)obj ) && ( (LineContent)obj ).getWordCount() == getWordCount();
    }

    @Override
    public String toString()
    {
        return getFrom() + ".." + getTo() + ": " + getNormalizedText();
    }
}
