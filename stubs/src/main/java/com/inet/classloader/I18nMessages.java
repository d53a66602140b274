/*
 * Stand-in for the host framework's I18nMessages: the texts of a resource bundle, formatted with
 * MessageFormat, in the thread's client locale.
 */
package com.inet.classloader;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.inet.http.servlet.ClientLocale;

/**
 * The texts of one resource bundle.
 */
public class I18nMessages {

    private final String      bundleName;

    private final ClassLoader loader;

    /**
     * Creates the messages of a bundle.
     * @param bundleName the base name of the bundle
     * @param context a class, or an object whose class, loads the bundle
     */
    public I18nMessages( String bundleName, Object context ) {
        this.bundleName = bundleName;
        Class<?> cls = context instanceof Class ? (Class<?>)context : context.getClass();
        this.loader = cls.getClassLoader();
    }

    /**
     * @return the base name of the bundle
     */
    public String getBaseBundleName() {
        return bundleName;
    }

    /**
     * @param locale the locale
     * @return the bundle for the locale
     */
    public ResourceBundle getBundle( Locale locale ) {
        return ResourceBundle.getBundle( bundleName, locale, loader );
    }

    /**
     * @return the bundle for the thread's client locale
     */
    public ResourceBundle getBundle() {
        return getBundle( ClientLocale.getThreadLocale() );
    }

    /**
     * Returns the text of a key as it is in the bundle, without formatting.
     * @param locale the locale
     * @param key the key
     * @param nullIfMissing whether a missing key gives null instead of the key in brackets
     * @return the text
     */
    public String getMsg_( Locale locale, String key, boolean nullIfMissing ) {
        try {
            return getBundle( locale ).getString( key );
        } catch( MissingResourceException e ) {
            return nullIfMissing ? null : "[" + key + "]";
        }
    }

    /**
     * Returns the text of a key in the thread's client locale.
     * @param key the key
     * @param args the arguments of the text
     * @return the text, or the key in brackets if the bundle has none
     */
    public String getMsg( String key, Object... args ) {
        return getMsg( ClientLocale.getThreadLocale(), key, args );
    }

    /**
     * Returns the text of a key.
     * @param locale the locale
     * @param key the key
     * @param args the arguments of the text
     * @return the text, or the key in brackets if the bundle has none
     */
    public String getMsg( Locale locale, String key, Object... args ) {
        String text;
        try {
            text = getBundle( locale ).getString( key );
        } catch( MissingResourceException e ) {
            return "[" + key + "]";
        }
        return args == null || args.length == 0 ? text : new MessageFormat( text, locale ).format( args );
    }

    /**
     * @param key the key
     * @param locale the locale
     * @return whether the bundle has the key
     */
    public boolean hasMsg( String key, Locale locale ) {
        try {
            return getBundle( locale ).containsKey( key );
        } catch( MissingResourceException e ) {
            return false;
        }
    }
}
