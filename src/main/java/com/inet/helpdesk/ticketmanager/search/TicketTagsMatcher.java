/*
 * Provides the "tickettags2" search tag. It suggests the engine's own ticket tag values plus three
 * special values (own resources, only readable, writable) and turns typed input into search
 * expressions. The special values are found through a per-locale map keyed by lowercase display
 * name. A match becomes a resource-id condition, or an OR of owner, resource and status conditions
 * built from the current user's permissions. Any other input becomes an equality on the
 * "tickettags" field. Every expression created here writes itself back into a query phrase through
 * toPhrase_ as this tag plus a quoted value.
 */
package com.inet.helpdesk.ticketmanager.search;

import com.inet.cache.MemoryStoreMap;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.ticketview.standardviews.SupervisorTicketViewDefinition;
import com.inet.helpdesk.ticketview.subview.ResourceSubViewGrouping;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The {@link ConditionTokenMatcher} for the ticket tags.
 */
class TicketTagsMatcher implements ConditionTokenMatcher<Integer> {

    /**
     * The tag name this matcher answers to and writes into phrases; the values themselves come
     * from the engine's separate "tickettags" tag.
     */
    private static final String KEY = "tickettags2";

    /**
     * Value key for tickets the current user may only read; used in the value map, the switch and
     * generic-locale phrases.
     */
    private static final String ONLY_READ = "onlyread";

    /**
     * Value key for tickets the current user may write; see ONLY_READ.
     */
    private static final String ONLY_WRITE = "onlywrite";

    /**
     * Holds one special-value map per client locale, so display names are looked up only when a
     * locale is first seen.
     */
    private static final MemoryStoreMap<Locale, Map<String, LocalizedKey>> CACHE = new MemoryStoreMap<>(60, true);

    /**
     * Engine tag whose indexed values are offered as ordinary suggestions.
     */
    private final SearchTag ticketTags;

    private IndexSearchEngine<Integer> searchEngine;

    public TicketTagsMatcher(@Nonnull IndexSearchEngine<Integer> searchEngine)
    {
        this.searchEngine = searchEngine;
        // Looked up once here, so every suggestion call reuses the same tag.
        ticketTags = searchEngine.getTag("tickettags");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSuggestedTag()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getTag()
    {
        return KEY;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public SearchDataType getDataType()
    {
        return SearchDataType.IntegerMap;
    }

    /**
     * Returns the special-value map for the current thread's client locale, building it on first
     * use. Keys are lowercase display names and values pair the internal key with its display
     * name, so lowercased user input can be resolved back to a key.
     */
    private Map<String, LocalizedKey> getValueMap()
    {
        return CACHE.computeIfAbsent(ClientLocale.getThreadLocale(), locale -> {
            HashMap<String, LocalizedKey> map = new HashMap<>();
            putTo(map, "myresourceid");
            putTo(map, ONLY_READ);
            putTo(map, ONLY_WRITE);
            return map;
        });
    }

    private static void putTo(@Nonnull Map<String, LocalizedKey> map, @Nonnull String key)
    {
        String displayName = HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName(key);
        // The key is lowercased because createSearchExpression lowercases input before the lookup;
        // if two keys had the same display name, the later put would replace the earlier one.
        map.put(displayName.toLowerCase(), new LocalizedKey(key, displayName));
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public Iterator<String> createDisplayValuesIterator(@Nonnull String beginsWith, @Nullable Predicate usage)
    {
        // Merges engine values with all special display names, then filters and sorts the whole
        // list.
        ArrayList<String> list = new ArrayList<>();
        Iterator<String> iterator = searchEngine.createDisplayValuesIterator(ticketTags, beginsWith, usage);
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        // The special names are added without checking beginsWith, so the filter below is what
        // removes those that do not match.
        Map<String, LocalizedKey> specialValues = getValueMap();
        for (LocalizedKey displayName : specialValues.values()) {
            list.add(displayName.getDisplayName());
        }
        String beginsWithLow = beginsWith.toLowerCase();
        // Case-insensitive prefix filter applied to every entry; for example beginsWith "Ur" keeps
        // "urgent" because "urgent" starts with "ur".
        list.removeIf(s -> !s.toLowerCase().startsWith(beginsWithLow));
        // A null comparator sorts by natural String order, which is case-sensitive, so uppercase
        // initials come before lowercase ones.
        list.sort(null);
        return list.iterator();
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName("tickettags");
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public SearchExpression createSearchExpression(@Nonnull String input,
                                                   boolean equals,
                                                   boolean toGenericLocale)
    {
        // Lowercased so it matches the lowercase map keys; the fallback condition below also
        // receives the lowercased value.
        input = input.toLowerCase();
        String valueKey;
        // In the generic locale the input is already a key such as "onlyread"; otherwise a
        // localized display name must be mapped to its key, and unknown names leave valueKey null
        // so the fallback is used.
        if (toGenericLocale) {
            valueKey = input;
        } else {
            LocalizedKey mapped = getValueMap().get(input);
            valueKey = mapped != null ? mapped.getKey() : null;
        }
        if (valueKey != null) {
            switch (valueKey)
            {
                case "myresourceid":
                {
                    GUID userAccountID = UserManager.getInstance().getCurrentUserAccountID();
                    Set<GUID> resourceIDs = ResourceSubViewGrouping.getResourceIDs(userAccountID);
                    // fromQueryString is false because the operand is a set of resource ids, not
                    // text the user typed.
                    return new TicketTagsSearchCondition("resourceid",
                                                         SearchTermOperator.IN,
                                                         resourceIDs,
                                                         false,
                                                         "myresourceid");
                }
                case ONLY_READ:
                    return getReadWriteTickets(true, ONLY_READ);
                case ONLY_WRITE:
                    return getReadWriteTickets(false, ONLY_WRITE);
                default:
                    break;
            }
        }
        // Reached for null keys and keys not handled above; the input doubles as the value key so
        // the phrase repeats what the user searched for.
        return new TicketTagsSearchCondition("tickettags",
                                             SearchTermOperator.Equals,
                                             input,
                                             true,
                                             input);
    }

    /**
     * Builds an OR of every condition that makes a ticket count as only readable (true) or
     * writable (false) for the current user, based on the dispatcher and resource read/read-write
     * permissions.
     */
    @Nonnull
    private SearchExpression getReadWriteTickets(boolean onlyReadableTickets, String valueKey)
    {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        GUID guid = userAccount.getID();
        boolean isDispatcher = SystemPermissionChecker.hasAnyPermission(userAccount, new Permission[] { HdPermissions.DISPATCHER });
        boolean hasReadWrite = SystemPermissionChecker.hasAnyPermission(userAccount, new Permission[] { HdPermissions.TICKET_RESOURCES_READ_WRITE });
        boolean hasRead = SystemPermissionChecker.hasAnyPermission(userAccount, new Permission[] { HdPermissions.TICKET_RESOURCES_READ });
        // Overrides toPhrase so the whole OR is written as the single tag value instead of its
        // individual conditions.
        OrSearchExpression readWriteSearch = new OrSearchExpression() {
            @Override
            public void toPhrase(StringBuilder phrase, IndexSearchEngine<?> searchEngine, boolean toGenericLocale)
                throws UnsupportedOperationException
            {
                toPhrase_(phrase, searchEngine, toGenericLocale, valueKey);
            }
        };
        // Only for writable: the user's own tickets and, when one exists, the supervisor condition
        // for this user count as writable.
        if (!onlyReadableTickets) {
            readWriteSearch.add(new SearchCondition("ownerid", SearchTermOperator.Equals, guid.toString()));
            SearchExpression supervisedOwnerCondition = SupervisorTicketViewDefinition.createSearchExpression(guid, ClientLocale.getThreadLocale());
            if (supervisedOwnerCondition != null) {
                readWriteSearch.add(supervisedOwnerCondition);
            }
        }
        // With read-write permission: all resources for writable, none for only readable. With
        // read permission: all for only readable, per-resource write check for writable. With
        // neither: per-resource read or write check.
        Predicate<UserGroupInfo> groupInfoPredicate;
        if (hasReadWrite) {
            if (onlyReadableTickets) {
                groupInfoPredicate = g -> false;
            } else {
                groupInfoPredicate = g -> true;
            }
        } else if (hasRead) {
            if (onlyReadableTickets) {
                groupInfoPredicate = g -> true;
            } else {
                groupInfoPredicate = g -> {
                    return HDUsersAndGroups.hasWritePermissionInResource(guid, g);
                };
            }
        } else {
            if (onlyReadableTickets) {
                groupInfoPredicate = g -> HDUsersAndGroups.hasReadPermissionInResource(guid, g);
            } else {
                groupInfoPredicate = g -> HDUsersAndGroups.hasWritePermissionInResource(guid, g);
            }
        }
        Set<GUID> readWriteResources = ResourceSubViewGrouping.getResourceIDs(guid, groupInfoPredicate);
        // Always added, even when the predicate matched no resource and the set is empty.
        readWriteSearch.add(new SearchCondition("resourceid", SearchTermOperator.IN, readWriteResources));
        // Dispatchers asking for writable tickets also match tickets whose statusid lies between 0
        // and 99 and tickets without a resource.
        if (isDispatcher && !onlyReadableTickets) {
            readWriteSearch.add(new SearchCondition("statusid", SearchTermOperator.BETWEEN, new Object[] { 0, 99 }));
            readWriteSearch.add(new SearchCondition("resourceid", SearchTermOperator.Equals, null));
        }
        return readWriteSearch;
    }

    /**
     * Adds the given condition to the given phrase.
     *
     * @param phrase the result
     * @param searchEngine the engine to create the phrase
     * @param toGenericLocale the flag to convert the result to the generic language
     * @param valueKey the key of the value
     */
    private static void toPhrase_(StringBuilder phrase, IndexSearchEngine<?> searchEngine, boolean toGenericLocale, String valueKey)
    {
        // The generic phrase uses the fixed tag name, the localized one uses the engine's display
        // name for KEY; for example generic with key "onlyread" gives the normalized tag name
        // followed by :'onlyread'.
        String displayName = toGenericLocale ? "tickettags2" : searchEngine.getTag(KEY).getDisplayName();
        phrase.append(TextSearchCommandBuilder.normalizedTagDisplayName(displayName));
        phrase.append(':');
        // Localized phrases show the key's field display name instead of the key itself.
        String value = toGenericLocale ? valueKey : HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName(valueKey);
        phrase.append('\'');
        phrase.append(value);
        phrase.append('\'');
    }


    /**
     * A search condition to express special ticket tag conditions.
     */
    static class TicketTagsSearchCondition extends SearchCondition
    {

        /**
         * Key written as the value in the phrase; it may differ from the condition's right
         * operand.
         */
        private final String valueKey;

        /**
         * Create a new condition.
         * 
         * @param leftOperand the name of the left operand
         * @param searchTermOperator the operator for the comparison
         * @param rightOperand a value as the right operand of the comparison
         * @param fromQueryString true if this expression was parsed from a query string that was given as search
         *            request by the user; false if the expression was constructed by the consuming code and, e.g.
         *            contains values that belong to a database id
         * @param valueKey the name of the value field in the search phrase
         */
        public TicketTagsSearchCondition(String leftOperand,
                                         SearchTermOperator searchTermOperator,
                                         Object rightOperand,
                                         boolean fromQueryString,
                                         String valueKey)
        {
            super(leftOperand, searchTermOperator, rightOperand, fromQueryString);
            this.valueKey = valueKey;
        }

        /**
         * Writes this tag and the value key instead of the field and operand, so the phrase shows
         * "myresourceid" rather than the list of resource ids.
         */
        @Override
        public void toPhrase(@Nonnull StringBuilder phrase,
                             @Nonnull IndexSearchEngine<?> searchEngine,
                             boolean toGenericLocale)
        {
            toPhrase_(phrase, searchEngine, toGenericLocale, valueKey);
        }
    }
}
