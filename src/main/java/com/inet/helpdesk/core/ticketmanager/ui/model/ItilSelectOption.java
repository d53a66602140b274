package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;

/**
 * An option of the ITIL type select box: an ITIL type with its description and the group it is
 * listed under (master or slave types).
 */
@JsonData
public class ItilSelectOption extends SelectOption<String>
{
    private String info;

    private String parent;

    /**
     * For the JSON reader.
     */
    private ItilSelectOption()
    {
    }

    /**
     * @param value the id of the ITIL type
     * @param label the name of the ITIL type
     * @param iconKey the key of the icon
     * @param info the description of the ITIL type
     * @param parent the name of the group the option is listed under
     */
    public ItilSelectOption( String value, String label, String iconKey, String info, String parent )
    {
        super( value, label, iconKey );
        this.info = info;
        this.parent = parent;
    }

    /**
     * @return the description of the ITIL type
     */
    public String getInfo()
    {
        return info;
    }

    /**
     * @return the name of the group the option is listed under
     */
    public String getParent()
    {
        return parent;
    }
}
