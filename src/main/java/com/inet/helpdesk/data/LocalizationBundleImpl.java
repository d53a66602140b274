/*
 * Builds localizations for the bundle interface: each getInstance call creates a new
 * LocalizationImpl for the locale, with or without a connector for database texts, while
 * getTranslation creates nothing and asks the one static instance.
 */
package com.inet.helpdesk.data;

import java.util.Locale;

import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.i18n.LocalizationImpl;

/**
 * Hands out {@link LocalizationImpl}s.
 */
public class LocalizationBundleImpl implements LocalizationBundle
{
    /**
     * {@inheritDoc}
     */
    @Override
    public Localization getInstance( Locale locale )
    {
        return new LocalizationImpl( locale );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Localization getInstance( Locale locale, TranslationTextConnector connector )
    {
        return new LocalizationImpl( locale, connector );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTranslation( String key )
    {
        // No locale is passed here, so the result depends on the static instance's own language.
        return LocalizationImpl.getStaticInstance().getTranslation( key );
    }
}
