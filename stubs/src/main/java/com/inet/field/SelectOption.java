/*
 * Stand-in for the host framework's SelectOption: one entry of a select box as the client gets it
 * (sent as JSON).
 */
package com.inet.field;

import java.util.Objects;

import com.inet.annotations.JsonData;

/**
 * An option of a select box.
 * @param <T> the type of the value the option's string value stands for
 */
@JsonData
public class SelectOption<T> {

    private String value;

    private String label;

    private String iconKey;

    private int    level;

    /**
     * For the JSON reader.
     */
    protected SelectOption() {
    }

    /**
     * @param value the value, null for "no value"
     * @param label the text shown
     */
    public SelectOption( String value, String label ) {
        this( value, label, null );
    }

    /**
     * @param value the value, null for "no value"
     * @param label the text shown
     * @param iconKey the key of the icon shown, null for none
     */
    public SelectOption( String value, String label, String iconKey ) {
        this( value, label, iconKey, 0 );
    }

    /**
     * @param value the value, null for "no value"
     * @param label the text shown
     * @param iconKey the key of the icon shown, null for none
     * @param level the indentation level in a tree, 0 for the top
     */
    public SelectOption( String value, String label, String iconKey, int level ) {
        this.value = value;
        this.label = label;
        this.iconKey = iconKey;
        this.level = level;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the text shown
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the key of the icon, null for none
     */
    public String getKey() {
        return iconKey;
    }

    /**
     * @return the indentation level
     */
    public int getLevel() {
        return level;
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj == null || obj.getClass() != getClass() ) {
            return false;
        }
        SelectOption<?> other = (SelectOption<?>)obj;
        return Objects.equals( value, other.value ) && Objects.equals( label, other.label )
            && Objects.equals( iconKey, other.iconKey ) && level == other.level;
    }

    @Override
    public int hashCode() {
        return Objects.hash( value, label, iconKey, level );
    }
}
