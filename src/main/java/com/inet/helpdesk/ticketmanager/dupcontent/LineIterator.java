package com.inet.helpdesk.ticketmanager.dupcontent;

import java.util.List;

/**
 * Walks the lines of a text backwards, from the end (or from a given line) to the first line, and skips the lines
 * without words.
 */
class LineIterator
{
    private final List<LineContent> lines;

    private int                     idx;

    /**
     * Starts after the last line.
     *
     * @param lines the lines
     */
    LineIterator( List<LineContent> lines )
    {
        this( lines, lines.size() );
    }

    /**
     * Starts at a line: the first line returned is the one before it.
     *
     * @param lines the lines
     * @param idx the index of the line to start at
     */
    LineIterator( List<LineContent> lines, int idx )
    {
        this.lines = lines;
        this.idx = idx;
    }

    /**
     * @return the next line with words before the current one, null if there is none (the index is then -1)
     */
    LineContent nextNotEmptyLine()
    {
        while( idx > 0 )
        {
            idx--;
            LineContent line = lines.get( idx );
            if( line.getWordCount() > 0 )
            {
                return line;
            }
        }
        idx = -1;
        return null;
    }

    /**
     * @return the index of the line returned last
     */
    int getIdx()
    {
        return idx;
    }

    /**
     * @param idx the index of the line the iterator stands on
     */
    void setIdx( int idx )
    {
        this.idx = idx;
    }

    /**
     * Steps back one line, so that the line returned last is returned again.
     */
    void back()
    {
        idx++;
    }
}
