package com.inet.helpdesk.ticketmanager.dupcontent;

/**
 * The character range of an element of a parsed text (a tag of HTML, or the whole of a plain text), in the tree of
 * its enclosing elements.
 */
class TagPosition
{
    private final TagPosition parent;

    private final int         from;

    private int               to;

    private final boolean     isBreak;

    private final int         level;

    /**
     * @param parent the enclosing element, null for a root
     * @param from the position of the first character
     */
    TagPosition( TagPosition parent, int from )
    {
        this( parent, from, false );
    }

    /**
     * @param parent the enclosing element, null for a root
     * @param from the position of the first character
     * @param isBreak whether the element is opened by a tag that breaks the flow and has no end tag (its end is found
     *            later)
     */
    TagPosition( TagPosition parent, int from, boolean isBreak )
    {
        this.parent = parent;
        this.from = from;
        this.to = from;
        this.isBreak = isBreak;
        this.level = parent == null ? 0 : parent.level + 1;
    }

    /**
     * @return the enclosing element, null for a root
     */
    TagPosition getParent()
    {
        return parent;
    }

    /**
     * @return the position of the first character
     */
    int getFrom()
    {
        return from;
    }

    /**
     * @return the position after the last character
     */
    int getTo()
    {
        return to;
    }

    /**
     * @param to the position after the last character
     */
    void setTo( int to )
    {
        this.to = to;
    }

    /**
     * @return the depth in the tree, 0 for a root
     */
    int getLevel()
    {
        return level;
    }

    /**
     * @return whether the element is opened by a flow breaking tag without an end tag
     */
    boolean isBreak()
    {
        return isBreak;
    }
}
