package com.inet.helpdesk.config.mailtemplates.data;

import com.inet.config.structure.model.LocalizedKey;

import java.util.List;

/**
 * The template sets and the languages that can be added to a set.
 */
public class LoadMailTemplatesSettingsResponse
{
    private List<LocalizedKey> sets;

    private List<LocalizedKey> languages;

    /**
     * @param sets the template sets
     * @param languages the languages that can be added
     */
    public LoadMailTemplatesSettingsResponse( List<LocalizedKey> sets, List<LocalizedKey> languages )
    {
        this.sets = sets;
        this.languages = languages;
    }
}
