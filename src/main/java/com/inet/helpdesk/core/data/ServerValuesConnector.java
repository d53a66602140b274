package com.inet.helpdesk.core.data;

import java.util.List;
import java.util.Map;

import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.shared.model.general.ContextType;

/**
 * Gives the values of the ticket fields that have a list of values.
 */
public interface ServerValuesConnector
{
    /**
     * @param context for whom the values are: end users do not get the values hidden from them
     * @param type the field: 0 status, 2 priority, 3 classification, 4 category (a tree of the
     *            sub categories), 7 ITIL type
     * @param includeDeleted whether deleted values are given too
     * @return the values, in the order the field's manager keeps them
     * @throws ServerDataException if the field has no list of values
     */
    List<Entry> getData( ContextType context, int type, boolean includeDeleted ) throws ServerDataException;

    /**
     * @param context for whom the names are: supporters always see them, end users as the settings say
     * @return whether the name of the supporter of a step may be shown
     * @throws ServerDataException if the setting can not be read
     */
    boolean isSupporterNameDisplayable( ContextType context ) throws ServerDataException;

    /**
     * Gives the values of one field: registered in the ServerPluginManager, it supplies the choices of the user field
     * that belongs to the field.
     *
     * @param <K> the type of the keys of the values
     * @param <V> the type of the display values
     */
    interface ValueProvider<K, V>
    {
        /**
         * @return the name of the field ({@link com.inet.helpdesk.shared.model.Field}) the values are for
         */
        String getFieldKey();

        /**
         * @return the display value of each value by its key, in the order the values are offered
         */
        Map<K, V> getValues();
    }
}
