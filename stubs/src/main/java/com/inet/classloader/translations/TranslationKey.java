/*
 * Stand-in for the host framework's TranslationKey: the address of a text that users translate in
 * the database (plug-in, bundle, language and key).
 */
package com.inet.classloader.translations;

import java.util.Objects;

/**
 * Identifies a translated text.
 */
public class TranslationKey {

    private final String pluginId;

    private final String bundle;

    private final String language;

    private final String key;

    /**
     * @param pluginId the plug-in the text belongs to
     * @param bundle the base name of the bundle with the default text
     * @param language the language of the text
     * @param key the key of the text
     */
    public TranslationKey( String pluginId, String bundle, String language, String key ) {
        this.pluginId = pluginId;
        this.bundle = bundle;
        this.language = language;
        this.key = key;
    }

    /**
     * @return the plug-in the text belongs to
     */
    public String getPluginId() {
        return pluginId;
    }

    /**
     * @return the base name of the bundle
     */
    public String getBundle() {
        return bundle;
    }

    /**
     * @return the language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * @return the key of the text
     */
    public String getKey() {
        return key;
    }

    @Override
    public boolean equals( Object obj ) {
        if( !( obj instanceof TranslationKey ) ) {
            return false;
        }
        TranslationKey other = (TranslationKey)obj;
        return Objects.equals( pluginId, other.pluginId ) && Objects.equals( bundle, other.bundle )
            && Objects.equals( language, other.language ) && Objects.equals( key, other.key );
    }

    @Override
    public int hashCode() {
        return Objects.hash( pluginId, bundle, language, key );
    }

    @Override
    public String toString() {
        return pluginId + "/" + bundle + "/" + language + "/" + key;
    }
}
