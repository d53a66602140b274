/*
 * Stand-in for the host framework's DisplayableKey: a key with a display name in the current
 * locale.
 */
package com.inet.lib.i18n;

/**
 * A key that has a display name.
 * @param <K> the type of the key
 */
public interface DisplayableKey<K> {

    /**
     * @return the key
     */
    K getKey();

    /**
     * @return the display name in the thread's client locale
     */
    String getDisplayName();
}
