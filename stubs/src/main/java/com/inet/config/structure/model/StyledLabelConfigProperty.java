/*
 * Stand-in for the host framework's StyledLabelConfigProperty: a text shown on the page in the
 * given styles.
 */
package com.inet.config.structure.model;

import java.util.Set;
import java.util.TreeSet;

/**
 * A styled text.
 */
public class StyledLabelConfigProperty extends ConfigProperty {

    /**
     * The styles of a text.
     */
    public enum Style {
        /** bold */
        bold,
        /** in the color of an error */
        danger
    }

    private final Set<Style> styles;

    /**
     * @param styles the styles
     * @param sortId the position among the fields of the group
     * @param key the key
     * @param label the text
     */
    public StyledLabelConfigProperty( Set<Style> styles, int sortId, String key, String label ) {
        this( styles, sortId, key, null, label );
    }

    /**
     * @param styles the styles
     * @param sortId the position among the fields of the group
     * @param key the key
     * @param value the value
     * @param label the text
     */
    public StyledLabelConfigProperty( Set<Style> styles, int sortId, String key, String value, String label ) {
        super( sortId, key, "StyledLabel", label, value, null, null );
        this.styles = new TreeSet<>( styles );
    }
}
