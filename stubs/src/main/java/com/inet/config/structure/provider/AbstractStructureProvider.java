/*
 * Stand-in for the host framework's AbstractStructureProvider: a ConfigStructureProvider that adds
 * nothing unless overridden, needs the configuration permission, saves a value into the
 * configuration, and translates with the bundle
 * "<package of the provider>.i18n.ConfigStructure".
 */
package com.inet.config.structure.provider;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.permissions.Permission;

/**
 * The base of configuration structure providers.
 */
public abstract class AbstractStructureProvider implements ConfigStructureProvider {

    private I18nMessages messages;

    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings ) {
        // adds nothing
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced, @Nonnull ConfigStructureSettings settings ) {
        // adds nothing
    }

    @Override
    @Nullable
    public URL getCategoryIcon( @Nonnull String categoryKey ) {
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey, boolean advanced,
                                     @Nonnull ConfigStructureSettings settings ) {
        // adds nothing
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String propertyGroupKey, boolean advanced, @Nonnull ConfigStructureSettings settings ) {
        // adds nothing
    }

    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> conditions,
                          @Nonnull ConfigStructureSettings settings ) {
        // refuses nothing
    }

    /**
     * @return the configuration permission
     */
    @Override
    @Nonnull
    public Permission[] getRequiredPermissions() {
        return new Permission[] { Permission.CONFIGURATION };
    }

    /**
     * Stores the value in the current configuration (null removes it).
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings ) {
        ConfigurationManager.getInstance().getCurrent().put( key, value );
        return ConfigStructure.SaveState.SAVE;
    }

    /**
     * Adds a field whose label is the translation of its key and whose value is the current one.
     * @param properties the fields
     * @param key the key of the field
     * @param type the kind of the field
     * @param settings the values
     */
    protected void addTo( Set<ConfigProperty> properties, String key, String type, ConfigStructureSettings settings ) {
        properties.add( new ConfigProperty( properties.size() * 100, key, type, translate( settings, key ), settings.getValue( key ), null, null ) );
    }

    /**
     * @param settings the values, whose locale is used
     * @param key the key of the text
     * @param args the arguments of the text
     * @return the text in the client's locale
     */
    public String translate( ConfigStructureSettings settings, String key, Object... args ) {
        return translate( settings.getLocale(), key, args );
    }

    /**
     * @param locale the locale
     * @param key the key of the text
     * @param args the arguments of the text
     * @return the text in the locale
     */
    public String translate( Locale locale, String key, Object... args ) {
        if( messages == null ) {
            messages = new I18nMessages( getClass().getPackage().getName() + ".i18n.ConfigStructure", getClass() );
        }
        return messages.getMsg( locale, key, args );
    }
}
