/*
 * Stand-in for the host framework's ConfigStructureProvider: an extension that adds groups,
 * categories, property groups and fields to the configuration structure, validates changed values
 * and saves them. The start builds the structure from the registered providers that the current
 * user may use, those whose required permissions he holds one of (see ConfigStructure and
 * ConfigPageServlet).
 */
package com.inet.config.structure.provider;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.permissions.Permission;

/**
 * Provides part of the configuration structure.
 */
public interface ConfigStructureProvider {

    /**
     * Adds the provider's groups.
     * @param groups the groups so far
     * @param advanced whether all settings are shown, not only the common ones
     * @param settings the values
     */
    void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings );

    /**
     * Adds the provider's categories of a group.
     * @param categories the categories of the group so far
     * @param groupKey the key of the group
     * @param advanced whether all settings are shown
     * @param settings the values
     */
    void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced, @Nonnull ConfigStructureSettings settings );

    /**
     * @param categoryKey the key of a category
     * @return the icon of the category, null if the provider has none for it
     */
    @Nullable
    URL getCategoryIcon( @Nonnull String categoryKey );

    /**
     * Adds the provider's property groups of a category.
     * @param propertyGroups the property groups of the category so far
     * @param categoryKey the key of the category
     * @param advanced whether all settings are shown
     * @param settings the values
     */
    void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey, boolean advanced, @Nonnull ConfigStructureSettings settings );

    /**
     * Adds the provider's fields of a property group.
     * @param properties the fields of the property group so far
     * @param propertyGroupKey the key of the property group
     * @param advanced whether all settings are shown
     * @param settings the values
     */
    void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String propertyGroupKey, boolean advanced, @Nonnull ConfigStructureSettings settings );

    /**
     * Validates the changed values of a category (of a page, or of a row dialog).
     * @param categoryKey the key of the category
     * @param messages the list the messages are added to
     * @param conditions the list rules for the client are added to
     * @param settings the values
     */
    void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> conditions,
                   @Nonnull ConfigStructureSettings settings );

    /**
     * Saves a changed value of a field that this provider added.
     * @param key the key of the field
     * @param value the changed value
     * @param settings the values
     * @return the state of the value
     */
    ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings );

    /**
     * @return the permissions of which a user needs at least one to see and change the provider's
     *         part of the structure; none for every user
     */
    @Nonnull
    Permission[] getRequiredPermissions();
}
