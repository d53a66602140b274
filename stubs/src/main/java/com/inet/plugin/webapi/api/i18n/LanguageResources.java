/*
 * Stand-in for the host framework's web API texts (WebAPIExtension.getI18nMessages).
 */
package com.inet.plugin.webapi.api.i18n;

import java.util.ListResourceBundle;

/**
 * The texts of the web API.
 */
public class LanguageResources extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        return new Object[][] { { "webapi.jsonEmptyError", "The request has no JSON data." } };
    }
}
