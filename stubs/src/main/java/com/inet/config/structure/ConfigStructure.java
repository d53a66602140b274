/*
 * Stand-in for the host framework's ConfigStructure: the configuration structure that the
 * registered ConfigStructureProviders build for one request: groups, their categories (with
 * icons), property groups and fields. Each provider adds to the same set of each level in turn;
 * the levels below the groups are built when first asked for; each level is in sort id order.
 */
package com.inet.config.structure;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.ToIntFunction;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;

/**
 * The configuration structure.
 */
public class ConfigStructure {

    /**
     * The state of a saved value.
     */
    public enum SaveState {
        /** the value is saved */
        SAVE
    }

    private final List<ConfigStructureProvider>              providers;

    private final boolean                                    advanced;

    private final ConfigStructureSettings                    settings;

    private final List<ConfigGroup>                          groups;

    private final Map<String, List<ConfigCategory>>          categories     = new HashMap<>();

    private final Map<String, List<ConfigPropertyGroup>>     propertyGroups = new HashMap<>();

    private final Map<String, List<ConfigProperty>>          properties     = new HashMap<>();

    private final Map<ConfigProperty, ConfigStructureProvider> owners       = new IdentityHashMap<>();

    /**
     * Builds the groups.
     * @param providers the providers
     * @param advanced whether all settings are shown, not only the common ones
     * @param settings the values
     */
    public ConfigStructure( List<ConfigStructureProvider> providers, boolean advanced, ConfigStructureSettings settings ) {
        this.providers = providers;
        this.advanced = advanced;
        this.settings = settings;
        this.groups = collect( ( p, set ) -> p.addGroupsTo( set, advanced, settings ), ConfigGroup::getSortId );
    }

    /**
     * @return the groups
     */
    public List<ConfigGroup> getGroups() {
        return groups;
    }

    /**
     * @param groupKey the key of a group
     * @return its categories
     */
    public List<ConfigCategory> getCategories( String groupKey ) {
        return categories.computeIfAbsent( groupKey, k -> collect( ( p, set ) -> p.addCategoriesTo( set, k, advanced, settings ), ConfigCategory::getSortId ) );
    }

    /**
     * @param categoryKey the key of a category
     * @return the icon of the first provider that has one, else null
     */
    public URL getCategoryIcon( String categoryKey ) {
        for( ConfigStructureProvider provider : providers ) {
            URL icon = provider.getCategoryIcon( categoryKey );
            if( icon != null ) {
                return icon;
            }
        }
        return null;
    }

    /**
     * @param categoryKey the key of a category
     * @return its property groups
     */
    public List<ConfigPropertyGroup> getPropertyGroups( String categoryKey ) {
        return propertyGroups.computeIfAbsent( categoryKey, k -> collect( ( p, set ) -> p.addPropertyGroupsTo( set, k, advanced, settings ), ConfigPropertyGroup::getSortId ) );
    }

    /**
     * @param propertyGroupKey the key of a property group
     * @return its fields
     */
    public List<ConfigProperty> getProperties( String propertyGroupKey ) {
        return properties.computeIfAbsent( propertyGroupKey, k -> collect( ( p, set ) -> {
            Set<ConfigProperty> before = new LinkedHashSet<>( set );
            p.addPropertiesTo( set, k, advanced, settings );
            set.stream().filter( property -> !before.contains( property ) ).forEach( property -> owners.put( property, p ) );
        }, ConfigProperty::getSortId ) );
    }

    /**
     * @param property a field of this structure
     * @return the provider that added it, null if none
     */
    public ConfigStructureProvider getProvider( ConfigProperty property ) {
        return owners.get( property );
    }

    /**
     * Lets each provider add to one set, then sorts it by sort id (keeping the order of equal ones).
     */
    private <T> List<T> collect( BiConsumer<ConfigStructureProvider, Set<T>> adder, ToIntFunction<T> sortId ) {
        Set<T> set = new LinkedHashSet<>();
        for( ConfigStructureProvider provider : providers ) {
            adder.accept( provider, set );
        }
        List<T> list = new ArrayList<>( set );
        list.sort( Comparator.comparingInt( sortId ) );
        return list;
    }
}
