/*
 * Stand-in for the host framework's ItemListConfigProperty: a field that holds a list of rows
 * (each a map of values); row actions open the dialogs that add or edit a row.
 */
package com.inet.config.structure.model;

/**
 * A list of rows.
 */
public class ItemListConfigProperty extends ConfigProperty {

    private final String      addLabel;

    private ConfigRowAction[] rowActions;

    private boolean           reloadAfterRowDeletion;

    /**
     * @param sortId the position among the fields of the group
     * @param key the key of the value
     * @param type the kind of the list
     * @param value the rows
     * @param addLabel the text of the button that adds a row
     */
    public ItemListConfigProperty( int sortId, String key, String type, Object value, String addLabel ) {
        this( sortId, key, type, value, addLabel, new ConfigRowAction[0] );
    }

    /**
     * @param sortId the position among the fields of the group
     * @param key the key of the value
     * @param type the kind of the list
     * @param value the rows
     * @param addLabel the text of the button that adds a row
     * @param rowActions the actions that add or edit a row
     */
    public ItemListConfigProperty( int sortId, String key, String type, Object value, String addLabel, ConfigRowAction[] rowActions ) {
        super( sortId, key, type, null, value, null, null );
        this.addLabel = addLabel;
        this.rowActions = rowActions;
    }

    /**
     * @param rowActions the actions that add or edit a row
     */
    public void setRowActions( ConfigRowAction[] rowActions ) {
        this.rowActions = rowActions;
    }

    /**
     * @param reloadAfterRowDeletion whether the client reloads the list after it deleted a row
     */
    public void setReloadAfterRowDeletion( boolean reloadAfterRowDeletion ) {
        this.reloadAfterRowDeletion = reloadAfterRowDeletion;
    }
}
