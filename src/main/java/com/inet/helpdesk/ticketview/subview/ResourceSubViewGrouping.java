/*
 * Builds a two-level tree of resource nodes for a ticket view and turns a chosen node into ticket
 * search conditions. getSubViews collects the resources the account may see: every resource value
 * in the ticket index when it has the read right, otherwise its resource memberships (from
 * getResourceIDs) plus the resources of tickets shared with it. It then nests each child resource
 * under its parent node. Each SubResources node keeps two sets: every resource it covers, and the
 * subset whose tickets the account may read in full. patchSearchCommand and
 * expressionForResourceNode use these two sets to search whole resources or only shared tickets.
 * getConditionSupplier rebuilds the same split from a resource ID string.
 */
package com.inet.helpdesk.ticketview.subview;

import static com.inet.search.command.SearchCondition.SearchTermOperator.IN;

import com.inet.helpdesk.HelpDeskServer;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.subview.SimpleSubViewGrouping;
import com.inet.helpdesk.core.ticketview.subview.SubView;
import com.inet.helpdesk.ticketview.standardviews.SharedWithMeTicketViewDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Grouping to show available resources.
 */
public class ResourceSubViewGrouping extends SimpleSubViewGrouping
{
    /**
     * Icon keys are returned by getIconKey and mapped to image files in getIconURL, where any
     * other key shows the deleted icon.
     */
    private static final String DELETED = "deleted";
    private static final String WRITE = "write";
    private static final String READ = "read";

    /**
     * Instance of this class
     */
    public static final ResourceSubViewGrouping INSTANCE = new ResourceSubViewGrouping();

    /**
     * Looks up a resource group by its GUID; a null result is handled as a missing or deleted
     * resource.
     */
    private final Function<GUID, UserGroupInfo> resourceManager;

    /**
     * A custom revision of the meta data to inform the client about changes.
     */
    private int metaDataVersion;

    ResourceSubViewGrouping()
    {
        // The default lookup asks the shared UserGroupManager at call time, so groups added later
        // are found.
        this(resID -> UserGroupManager.getInstance().getGroup(resID));
    }

    /**
     * Takes the resource lookup as a function so another source of groups can be plugged in;
     * passes "resourceid" to the superclass, the same field name used by the search conditions
     * built below.
     */
    @SuppressWarnings("unused")
    ResourceSubViewGrouping(Function<GUID, UserGroupInfo> resourceManager)
    {
        super("resourceid");
        this.resourceManager = resourceManager;
    }

    /**
     * Chooses between the two paths in getSubViews and getConditionSupplier: with this permission
     * every resource is listed and its tickets are searched in full.
     */
    boolean getReadRight(UserAccount userAccount)
    {
        return SystemPermissionChecker.hasAnyPermission(userAccount, HdPermissions.TICKET_RESOURCES_READ);
    }

    @Override
    @SuppressWarnings("Duplicates")
    public List<TicketViewFactory> getSubViews(TicketViewFactory parentView, GUID accountID, Locale locale)
    {
        // A node that already holds children returns them, or null for a leaf, instead of building
        // the tree again.
        if (parentView instanceof SubResources)
        {
            return ((SubResources) parentView).getSubResources();
        }
        IndexSearchEngine<Integer> engine = TicketManager.getReader().getSearchEngine();
        SearchTag tag = Tickets.FIELD_RESOURCE_GUID.getSearchTag();
        HashMap<GUID, SubResources> map = new HashMap<>();
        List<TicketViewFactory> views = new ArrayList<>();
        UserAccount userAccount = UserManager.getInstance().getUserAccount(accountID);
        // writeRight is the global write permission; without it getIconKey checks each resource on
        // its own.
        final boolean readRight = getReadRight(userAccount);
        final boolean writeRight = SystemPermissionChecker.hasAnyPermission(userAccount, HdPermissions.TICKET_RESOURCES_READ_WRITE);

        Iterator<ResourceX> it;
        if (readRight)
        {
            // Values are the resource GUID strings stored in the ticket index, so a resource with
            // no ticket is not listed on this path.
            Iterator<String> valuesIterator = engine .createValuesIterator(tag, true);
            it = new Iterator<ResourceX>()
            {
                @Override
                public boolean hasNext()
                {
                    return valuesIterator.hasNext();
                }

                @Override
                public ResourceX next()
                {
                    String value = valuesIterator.next();
                    // A null value becomes a null item, which the loop below skips.
                    return value == null ? null : new ResourceX(GUID.valueOf(value), true);
                }
            };
        }
        else
        {
            // Build a list of all resources this user has access to including
            // resources of tickets that are shared with the user.

            // Build a set with all resources the user has assigned to
            // readAccess true means read access to the whole resource
            HashSet<GUID> resources = getResourceIDs(accountID);
            // Resources from memberships are marked as readable in full.
            Set<ResourceX> set = resources.stream().filter(Objects::nonNull).map(guid -> new ResourceX(guid, true)).collect(Collectors.toSet());

            // Extend the list with resources where the user has access to some tickets but no right to read
            // readAccess false means no read access to the whole resource
            Set<Integer> idsOfTicketsWithExtraGrantedAccess = engine.simpleSearch(new SearchCommand(expressionForTicketsWithAdditionalAccess(null, accountID)));
            Iterator<String> extraResources = engine.createValuesIterator(tag, null,
                                                                          ticket ->
                                                                          {
                                                                              return idsOfTicketsWithExtraGrantedAccess.contains(ticket);
                                                                          });
            extraResources.forEachRemaining(guid ->
            {
                // Resources already readable through membership are not added a second time as
                // share-only entries.
                if (guid != null && !resources.contains(GUID.valueOf(guid)))
                {
                    set.add(new ResourceX(GUID.valueOf(guid), false));
                }
            });
            it = set.iterator();
        }
        // First pass: create one node per resource that has a display name, keyed by GUID so that
        // the second pass can find parents.
        while (it.hasNext())
        {
            ResourceX item = it.next();
            if (item == null)
            {
                continue;
            }
            GUID resId = item.id;
            UserGroupInfo res = resourceManager.apply(resId);
            if (res == null)
            {
                continue;
            }
            String iconKey = getIconKey(res, writeRight, accountID);
            String displayName =  res.getDisplayName();
            if (displayName == null)
            {
                // a resource without a name?
                continue;
            }
            // item.readAccess decides whether the node's own resource goes into
            // resourcesWithAccess.
            SubResources view = new SubResources(parentView, resId, displayName, iconKey, item.readAccess);
            map.put(resId, view);
        }

        // Iterates a copy because missing parents are put into map inside the loop; changing the
        // live map while iterating it would throw a ConcurrentModificationException.
        for (Map.Entry<GUID, SubResources> entry : new HashMap<>(map).entrySet())
        {
            GUID resId = entry.getKey();
            SubResources view = entry.getValue();
            UserGroupInfo res = resourceManager.apply(resId);
            GUID parentId;
            if (res != null)
            {
                parentId = res.getParentID();
            }
            else
            {
                // resource has been deleted
                parentId = null;
            }

            // Resources without a parent, and resources whose group can no longer be found, become
            // top-level nodes.
            if (parentId == null)
            {
                views.add(view);
            }
            else
            {
                SubResources parent = map.get(parentId);
                // The parent was not collected itself, for example when the account reads only
                // child A; a parent node is made with readAccess false so that the parent's own
                // tickets are not searched in full.
                if (parent == null)
                {
                    UserGroupInfo parentRes = resourceManager.apply(parentId);
                    String dispalyName = parentRes == null ? null : parentRes.getDisplayName();
                    // A parent without a resolvable name is dropped and the child stays at the top
                    // level.
                    if (dispalyName == null)
                    {
                        views.add(view);
                        continue;
                    }

                    String iconKey = getIconKey(parentRes, writeRight, accountID);
                    parent = new SubResources(parentView, parentId, dispalyName, iconKey, false);
                    if(!readRight)
                    {
                        // we do not allow to search all tickets for a parent without a read right on the parent
                        parent.allIds.clear();
                    }
                    // Registering the new parent lets later siblings attach to the same node
                    // instead of creating another one.
                    map.put(parentId, parent);
                    views.add(parent);
                }
                // Adds the child's ID to the parent's allIds, and to its resourcesWithAccess when
                // the child is readable, so the parent node searches its children's tickets too.
                parent.addSubResource(resId, view);
            }
        }
        // Names are compared without case; only the top level and the nodes directly under it are
        // sorted, matching the two-level tree. Every entry in views is a SubResources, so the cast
        // below holds.
        Comparator<TicketViewDefinition> comp = (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.getDisplayName(), b.getDisplayName());
        views.sort(comp);
        for (TicketViewFactory view : views)
        {
            List<TicketViewFactory> subViews = ((SubResources) view).getSubResources();
            if (subViews != null)
            {
                subViews.sort(comp);
            }
        }
        return views;
    }

    /**
     * Creates the search expression for the resource node.
     *
     * @param hasReadRight have we hte right to read all tickets for a resource in the node
     * @param resourceWithAccess the set of resources where we can read all tickets
     * @param allResourcesOfThisNode the set of all resource shown for this node
     * @param accountID the account ID
     * @return the resource expression
     */
    private SearchExpression expressionForResourceNode(boolean hasReadRight, Set<GUID> resourceWithAccess, Set<GUID> allResourcesOfThisNode, GUID accountID)
    {
        if (hasReadRight)
        {
            // all tickets for the resources shown
            return new SearchCondition("resourceid", IN,
                        allResourcesOfThisNode);
        }
        else
        {
            // all tickets for the resources where we have read right
            // and only shared tickets for the other resources

            OrSearchExpression orSearchExpression = new OrSearchExpression();

            // all tickets for the resources where we have read right
            orSearchExpression.add(new SearchCondition("resourceid", IN,
                    resourceWithAccess));

            // only shared tickets for the other resources
            allResourcesOfThisNode = new HashSet<>(allResourcesOfThisNode);
            // The copy leaves the caller's set unchanged. Example: allIds {A, B} with access {A}
            // gives resourceid IN {A} OR (resourceid IN {B} AND shared with the account).
            allResourcesOfThisNode.removeAll(resourceWithAccess);
            // When every resource is readable, only the IN condition remains in the OR.
            if(!allResourcesOfThisNode.isEmpty())
            {
                orSearchExpression.add(expressionForTicketsWithAdditionalAccess(allResourcesOfThisNode, accountID));
            }
            return orSearchExpression;
        }
    }

    /**
     * Creates a search expression for all tickets that are shared with the account, restricted to the
     * resources of {@code resourcesOfCurrentView} if given. If the account is not a supporter, the
     * expression matches no ticket.
     *
     * @param resourcesOfCurrentView the resource in the viewed node or null to include all existing resources
     * @param accountId the account ID
     * @return the search expression that can be inserted instead a resource expression
     */
    private SearchExpression expressionForTicketsWithAdditionalAccess(@Nullable Set<GUID> resourcesOfCurrentView, GUID accountId)
    {
        // Only supporters get shared tickets added; a null account or a non-supporter falls
        // through to the condition at the end.
        if (accountId != null && HDUsersAndGroups.isSupporter(UserManager.getInstance().getUserAccount(accountId)))
        {
            SearchExpression accessGrantedToMe = SharedWithMeTicketViewDefinition.getSharedTickets(accountId);
            if (resourcesOfCurrentView == null)
            {
                // A null set means no restriction; getSubViews uses this to find the resources of
                // all shared tickets.
                return accessGrantedToMe;
            }
            AndSearchExpression expression = new AndSearchExpression();
            expression.add(new SearchCondition("resourceid", IN, resourcesOfCurrentView));
            expression.add(accessGrantedToMe);
            return expression;
        }
        return new SearchCondition(Tickets.ATTRIBUTE_STATUS_ID.getKey(), SearchCondition.SearchTermOperator.Equals, Integer.MIN_VALUE);
    }

    /**
     * The order of checks matters: an inactive resource shows as deleted even for an account with
     * the global write right.
     */
    @Nonnull
    private static String getIconKey(UserGroupInfo res, boolean writeRight, @Nonnull GUID accountID)
    {
        if (res == null)
        {
            // maybe it was deleted
            return DELETED;
        }

        if (!res.isActive())
        {
            return DELETED;
        }

        if (writeRight)
        {
            return WRITE;
        }
        if (HDUsersAndGroups.hasWritePermissionInResource(accountID, res))
        {
            return WRITE;
        }
        return READ;
    }

    @Override
    public void patchSearchCommand(Object id, @Nonnull SearchCommand command, @Nonnull GUID accountID)
    {
        // The filter ID is the SubResources node itself, as returned by its getFilterID.
        SubResources node = (SubResources) id;

        AndSearchExpression expressions = command.getSearchExpression();

        if(node.allIds.equals(node.resourcesWithAccess))
        {
            // if all resources this node represents are resources we have read right too
            HashSet<GUID> allIds = new HashSet<>(node.allIds);
            Iterator<SearchExpression> it = expressions.iterator();
            while (it.hasNext())
            {
                SearchExpression expr = it.next();
                if (expr.getType() == SearchExpression.Type.Condition)
                {
                    SearchCondition cond = (SearchCondition)expr;
                    if ("resourceid".equals(cond.getLeftOperand()))
                    {
                        // StartsWith conditions on resourceid are removed, while IN conditions
                        // stay and narrow allIds to the intersection. Example: a node {A, B} with
                        // an existing IN {B, C} adds IN {B}.
                        switch (cond.getOperator())
                        {
                            case StartsWith:
                                it.remove();
                                break;
                            case IN:
                                @SuppressWarnings("unchecked")
                                Collection<GUID> resourceIds = (Collection<GUID>) cond.getRightOperand();
                                allIds.retainAll(resourceIds);
                                break;
                        }
                    }
                }
            }
            // Added after the loop so the iterator is not disturbed; an empty intersection yields
            // an IN with no values.
            expressions.add(new SearchCondition("resourceid", IN, allIds));
        }
        else
        {
            // Passing false forces the OR form built from the node's two sets.
            expressions.add(expressionForResourceNode(false, node.resourcesWithAccess, node.allIds, accountID));
        }
    }

    @Override
    @Nullable
    protected Supplier<SearchExpression> getConditionSupplier(@Nonnull String subID)
    {
        // The GUID and account ID are fixed when the supplier is created; groups and the current
        // account's rights are read each time it runs.
        final GUID resourceId = GUID.valueOf(subID);
        final GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
        return () ->
        {
            final HashSet<GUID> resources = new HashSet<>();
            resources.add(resourceId);
            UserGroupManager manager = UserGroupManager.getInstance();
            UserGroupInfo root = manager.getGroup(resourceId);
            if(root != null)
            {
                // Only a top-level resource also covers its direct children; a child resource
                // covers itself alone.
                final boolean isRootNode = root.getParentID() == null;
                UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
                final boolean readRight = getReadRight(userAccount);

                HashSet<GUID> allResourcesOfThisNode = new HashSet<>(resources);

                if(isRootNode)
                {
                    for (UserGroupInfo group : manager.getGroupsIncludingDeactivated(HDUsersAndGroups.RESOURCE))
                    {
                        if(resourceId.equals(group.getParentID()))
                        {
                            allResourcesOfThisNode.add(group.getID());
                        }
                    }
                }
                // resources is reused to hold the resources readable in full.
                resources.clear();


                // Membership in the resource or in one of its direct children makes that resource
                // readable in full.
                for(UserGroupInfo group : manager.getGroupsForUserIncludingDeactivated(userAccount.getID()))
                {
                    if(group.getType() == HDUsersAndGroups.RESOURCE)
                    {
                        if(resourceId.equals(group.getID()))
                        {
                            resources.add(resourceId);
                        }
                        if(resourceId.equals(group.getParentID()))
                        {
                            resources.add(group.getID());
                        }
                    }
                }

                // Children without their own members are added as readable in full.
                for (UserGroupInfo group : manager.getGroupsIncludingDeactivated(HDUsersAndGroups.RESOURCE))
                {
                    if (!group.hasMembers() && resourceId.equals(group.getParentID()))
                    {
                        resources.add(group.getID());
                    }
                }

                return expressionForResourceNode(readRight, resources, allResourcesOfThisNode, accountID);
            }
            else
            {
                // No group exists for the ID, for example a deleted resource, so only tickets with
                // that resourceid are searched.
                return new SearchCondition("resourceid", IN, resources);
            }
        };
    }

    @Override
    public URL getIconURL(String iconKey, int size)
    {
        if (iconKey == null)
        {
            // A null key uses the default resources icon, looked up relative to the HelpDeskServer
            // package.
            return HelpDeskServer.class.getResource("images/resources_16.gif");
        }
        final String fileName;
        // Example: "write" resolves to /com/inet/helpdesk/images/resources_16.gif, while "deleted"
        // and any unknown key give delete_16.gif.
        switch(iconKey)
        {
            case READ:
                fileName = "resources_read";
                break;
            case WRITE:
                fileName = "resources";
                break;
            default:
                fileName = "delete";
                break;
        }
        return getClass().getResource("/com/inet/helpdesk/images/"+fileName+"_16.gif");
    }

    @Nonnull
    public static HashSet<GUID> getResourceIDs(@Nonnull GUID accountID)
    {
        // The filter accepts every resource group.
        return getResourceIDs(accountID, group -> true);
    }

    /**
     * Collects the resources the account is a member of, then adds children with no members of
     * their own whose parent is in that set; the filter applies to both steps. Example: a member
     * of P, whose child C has no members, gets {P, C}; a child D with members is left out unless
     * the account belongs to D.
     */
    public static HashSet<GUID> getResourceIDs(@Nonnull GUID accountID, @Nonnull Predicate<UserGroupInfo> filter)
    {
        HashSet<GUID> resources = new HashSet<>();
        UserGroupManager manager = UserGroupManager.getInstance();
        for(UserGroupInfo group : manager.getGroupsForUserIncludingDeactivated(accountID))
        {
            if(group.getType() == HDUsersAndGroups.RESOURCE && filter.test(group))
            {
                resources.add(group.getID());
            }
        }
        for (UserGroupInfo group : manager.getGroupsIncludingDeactivated(HDUsersAndGroups.RESOURCE))
        {
            if (!group.hasMembers() && resources.contains(group.getParentID()) && filter.test(group))
            {
                // if the sub group has no individual members then the membership in the parent grants
                // read access to this sub group, too
                resources.add(group.getID());
            }
        }
        return resources;
    }

    @Override
    public int getMetaDataVersion()
    {
        // Reported to the client; it only changes through incMetaDataVersion.
        return metaDataVersion;
    }

    /**
     * Increment the meta data version to inform the client about changes.
     */
    public void incMetaDataVersion()
    {
        // Each call makes getMetaDataVersion return a new value, so the client can notice the
        // change.
        metaDataVersion++;
    }

    /**
     * Tree node for one resource. It is its own filter ID, so patchSearchCommand reads its two
     * sets directly.
     */
    private static class SubResources extends SubView<GUID>
    {
        /**
         * Every resource whose tickets this node covers: its own plus the children added by
         * addSubResource. It is cleared for a parent created without the read right, so that only
         * its children are covered.
         */
        @Nonnull
        private final HashSet<GUID> allIds = new HashSet<>();

        /**
         * The resources of this node where all tickets can be read
         */
        private final HashSet<GUID> resourcesWithAccess = new HashSet<>();
        /**
         * Stays null until addSubResource is first called, so leaves return null from
         * getSubResources.
         */
        private List<TicketViewFactory> subViews;

        public SubResources(@Nonnull TicketViewFactory parent, @Nonnull GUID resId, String displayName, String iconKey, boolean readAccessToResource)
        {
            // Registers with the shared INSTANCE, not with the grouping object that built the
            // node.
            super(parent, ResourceSubViewGrouping.INSTANCE, resId, displayName, null, iconKey);
            allIds.add(resId);
            if(readAccessToResource)
            {
                resourcesWithAccess.add(resId);
            }
        }

        @Override
        public SubViewGroupingDefinition getSubViewGrouping()
        {
            return INSTANCE;
        }

        @Override
        public Object getFilterID()
        {
            return this;
        }

        private void addSubResource(GUID resId, SubResources view)
        {
            if (subViews == null)
            {
                subViews = new ArrayList<>();
            }
            subViews.add(view);
            allIds.add(resId);
            // Only the child's own resource is checked, since a child node covers just itself when
            // it is added.
            if(view.resourcesWithAccess.contains(resId))
            {
                resourcesWithAccess.add(resId);
            }
        }

        @Nullable
        public List<TicketViewFactory> getSubResources()
        {
            return subViews;
        }
    }

    /**
     * Pairs a resource GUID with whether all of its tickets may be read, or only the tickets
     * shared with the account.
     */
    private static class ResourceX
    {
        private GUID id;
        private boolean readAccess;

        public ResourceX(@Nonnull GUID id, boolean readAccess)
        {
            this.id = id;
            this.readAccess = readAccess;
        }
    }
}
