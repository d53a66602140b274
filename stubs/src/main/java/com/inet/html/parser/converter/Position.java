/*
 * Stand-in for the host framework's value of the CSS property "position" in its HTML editor: one
 * object per kind (static 0, relative 1, absolute 2, fixed 3).
 */
package com.inet.html.parser.converter;

/**
 * A value of the CSS property "position".
 */
public final class Position {

    private static final Position[] POSITIONS = { new Position( "static" ), new Position( "relative" ), new Position( "absolute" ), new Position( "fixed" ) };

    private final String            name;

    private Position( String name ) {
        this.name = name;
    }

    /**
     * @param type 0 static, 1 relative, 2 absolute, 3 fixed
     * @return the position
     * @throws IllegalArgumentException for another number
     */
    public static Position getPosition( byte type ) {
        if( type < 0 || type >= POSITIONS.length ) {
            throw new IllegalArgumentException( "No position " + type );
        }
        return POSITIONS[type];
    }

    /**
     * @param name the CSS value, for example "absolute"
     * @return the position, null for an unknown value
     */
    public static Position forName( String name ) {
        for( Position position : POSITIONS ) {
            if( position.name.equalsIgnoreCase( name == null ? "" : name.trim() ) ) {
                return position;
            }
        }
        return null;
    }

    /**
     * @return the CSS value
     */
    @Override
    public String toString() {
        return name;
    }
}
