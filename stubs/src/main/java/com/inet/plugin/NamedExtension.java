/*
 * Stand-in for the host framework's NamedExtension: an extension found by its name.
 */
package com.inet.plugin;

/**
 * An extension with a name.
 */
public interface NamedExtension {

    /**
     * @return the name of the extension
     */
    String getExtensionName();

    /**
     * @return a text that describes the extension, its name if it has none
     */
    default String getDescription() {
        return getExtensionName();
    }
}
