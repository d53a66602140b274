/*
 * Stand-in for the host framework's LanguageUtils: the languages the server offers, here every
 * ISO 639 language that Java knows, named in the client's language.
 */
package com.inet.classloader.translations;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.servlet.ClientLocale;

/**
 * Language helpers.
 */
public class LanguageUtils {

    /**
     * Returns the languages that can be added, sorted by display name.
     * @param excluded the language codes to leave out
     * @return the language codes with their names in the client's language
     */
    public static List<LocalizedKey> getAdditionalLanguages( Set<String> excluded ) {
        Locale display = ClientLocale.getThreadLocale();
        List<LocalizedKey> languages = new ArrayList<>();
        for( String code : Locale.getISOLanguages() ) {
            if( !excluded.contains( code ) ) {
                languages.add( new LocalizedKey( code, Locale.forLanguageTag( code ).getDisplayLanguage( display ) ) );
            }
        }
        languages.sort( Comparator.comparing( LocalizedKey::getDisplayName, String.CASE_INSENSITIVE_ORDER ) );
        return languages;
    }
}
