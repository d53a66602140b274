/*
 * Stand-in for the host framework's AbstractIconConfigProperty: a field for icons of several
 * sizes that the client loads and scales through a service method of the configuration.
 */
package com.inet.config.structure.model;

/**
 * A field for icons.
 */
public abstract class AbstractIconConfigProperty extends ConfigProperty {

    private final String methodName;

    private final int[]  sizes;

    /**
     * @param sortId the position among the fields of the group
     * @param key the key of the value
     * @param label the text shown beside the field
     * @param methodName the name of the service method that loads a scaled icon
     * @param sizes the icon sizes in pixels
     */
    protected AbstractIconConfigProperty( int sortId, String key, String label, String methodName, int[] sizes ) {
        super( sortId, key, "Icon", label, getEntryValue(), null, null );
        this.methodName = methodName;
        this.sizes = sizes;
    }

    /**
     * The value of an icon field before the client uploads anything: a JSON map from icon size to
     * uploaded icon, empty.
     * @return the value
     */
    public static String getEntryValue() {
        return "{}";
    }
}
