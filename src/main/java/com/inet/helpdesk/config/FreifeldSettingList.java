package com.inet.helpdesk.config;

import java.util.ArrayList;

/**
 * The settings of the custom ticket fields whose values come from queries, stored as JSON under
 * {@link HDConfigKeys#FREIFELDER}.
 */
public class FreifeldSettingList extends ArrayList<FreifeldSetting>
{
    private static final long serialVersionUID = 1L;
}
