/*
 * Holds a placeholder value with a list of key and display-name entries, marked for JSON data. The
 * list is created only by the first addEntry call and can be sorted by entry value.
 */
package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.Comparator;

@JsonData
public class AutoTextPlaceholder
{
    private String value;

    private ArrayList<AutoTextPlaceholderEntry> entries;

    @SuppressWarnings( value = "UWF_UNWRITTEN_FIELD")
    private AutoTextPlaceholder()
    {

    }

    public AutoTextPlaceholder(String value)
    {
        this.value = value;
    }

    /**
     * The entries list stays null until the first call here, so callers must not expect an empty
     * list before that.
     */
    public void addEntry( String key, String displayName)
    {
        if (entries == null)
        {
            entries = new ArrayList<>();
        }

        entries.add(new AutoTextPlaceholderEntry(key, displayName));
    }

    /**
     * Does nothing while no entry exists; otherwise sorts by each entry's value in ascending
     * order, ignoring case.
     */
    public void sort()
    {
        if (entries == null)
        {
            return;
        }
        entries.sort(new Comparator<AutoTextPlaceholderEntry>()
        {
            @Override
            public int compare(AutoTextPlaceholderEntry o1, AutoTextPlaceholderEntry o2)
            {
                return o1.getValue().compareToIgnoreCase(o2.getValue());
            }
        });
    }
}
