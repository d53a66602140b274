package com.inet.helpdesk.config;

/**
 * Translates a text key of the configuration into the language of the client.
 */
@FunctionalInterface
public interface Translator
{
    /**
     * @param keyAndArgs the key of the text, followed by the arguments of the text
     * @return the translated text
     */
    String translate( String... keyAndArgs );
}
