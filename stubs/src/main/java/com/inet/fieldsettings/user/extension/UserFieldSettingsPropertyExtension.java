/*
 * Stand-in for the host framework's UserFieldSettingsPropertyExtension: further properties of each
 * user field in the field settings, with the conditions that enable them.
 */
package com.inet.fieldsettings.user.extension;

import java.util.ArrayList;
import java.util.List;

import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;

/**
 * Adds properties to the settings of the user fields.
 */
public interface UserFieldSettingsPropertyExtension {

    /**
     * @param propertyList the properties of a user field; add to them
     */
    void addProperties( List<ConfigProperty> propertyList );

    /**
     * @param conditions the conditions of the properties; add to them
     */
    void addConditions( ArrayList<ConfigConditionAction> conditions );
}
