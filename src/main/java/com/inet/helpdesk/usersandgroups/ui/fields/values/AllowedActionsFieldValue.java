/*
 * Builds the JSON value sent to the client for a panel of allowed ticket actions. The serialized
 * base value is the set of selected action IDs. The actions are grouped into a general group and,
 * when supporter actions are requested, into supporter, supporter organisation and field groups.
 * createModelList creates the groups in a fixed order, fills each one through addItemIfPresent,
 * which looks actions up in the ActionManager and marks them as selected or inherited, and sorts
 * each group by name. The constructor then keeps the first group apart from the rest.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The value as json data of the {@link AllowedActionsField} to the client.
 */
@JsonData
public class AllowedActionsFieldValue extends FieldValue
{

    /**
     * Every group after the first from createModelList; empty when supporter actions are not
     * shown, because only the general group is then created.
     */
    private List<AllowedActionsItemGroup> actionGroups;

    /**
     * The first group from createModelList, which is always the general group because it is added
     * before any other.
     */
    private AllowedActionsItemGroup generalGroup;

    /**
     * @param selectedActions The active selected action ids.
     * @param inheritActions The action ids that are inherited by other configurations.
     * @param showSupporterActions true if it is necessary to deliver the HelpDesk supporter actions.
     */
    public AllowedActionsFieldValue( Set<Integer> selectedActions,
                                     Set<Integer> inheritActions,
                                     boolean showSupporterActions )
    {
        // The base field value is the JSON form of the selected ID set only; inherited IDs reach
        // the client just through the flags of the items in the groups.
        super(
            new Json().toJson(
                selectedActions
            )
        );

        List<AllowedActionsItemGroup> modelList = createModelList( selectedActions, inheritActions, showSupporterActions );
        // Index 0 always exists because createModelList adds the general group unconditionally,
        // even when it ends up without items. The subList is a view backed by modelList, so both
        // fields refer into that same list.
        this.generalGroup = modelList.get( 0 );
        this.actionGroups = modelList.subList( 1, modelList.size() );
    }

    /**
     * create the model for the ui.
     *
     * @param showSupporterActions true if it is required to deliver the HelpDesk supporter actions
     * @return list that may be directly displayed in ui.
     */
    public static List<AllowedActionsItemGroup> createModelList( Set<Integer> selectedActions,
                                                                 Set<Integer> inheritActions,
                                                                 boolean showSupporterActions )
    {
        // Groups are added in display order: general first, then supporter, supporter organisation
        // and fields only when showSupporterActions is true. A group whose IDs are all unknown to
        // the ActionManager stays in the result with no items.
        List<AllowedActionsItemGroup> result = new ArrayList<>();

        List<AllowedActionsItem> allgemein = new ArrayList<>();
        result.add( new AllowedActionsItemGroup(
            allgemein,
            HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.actions.group.general" ) )
        );

        // general
        addItemIfPresent( allgemein, 4 /* assigntoMeOrUnassigned */, selectedActions, inheritActions);
        addItemIfPresent( allgemein, -12 /* assignToMe */, selectedActions, inheritActions);
        addItemIfPresent( allgemein, 2 /* close */, selectedActions, inheritActions);
        addItemIfPresent( allgemein, 7 /* releaseOwn */, selectedActions, inheritActions);
        addItemIfPresent( allgemein, -2 /* addCommentVisibleAll */, selectedActions, inheritActions);
        addItemIfPresent( allgemein, -21 /* changeCommentVisibleAll */, selectedActions, inheritActions);
        addItemIfPresent( allgemein, -6 /* sendAsMail */, selectedActions, inheritActions);
        addItemIfPresent( allgemein, -39 /* unsubscribe */, selectedActions, inheritActions);
        // Sorting reorders by display name, so the order of the calls above does not decide the
        // order shown.
        sort( allgemein );

        if( showSupporterActions )
        {
            List<AllowedActionsItem> supporter = new ArrayList<>();
            result.add(
                new AllowedActionsItemGroup(
                    supporter,
                    HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.actions.group.supporter" )
                )
            );

            // supporter
            addItemIfPresent( supporter, 1 /* assign */, selectedActions, inheritActions);
            addItemIfPresent( supporter, -7 /* forward */, selectedActions, inheritActions);
            addItemIfPresent( supporter, -3 /* addCommentVisibleSupporter */, selectedActions, inheritActions); //addCommentVisibleSupporter
            addItemIfPresent( supporter, 10/* resubmit */, selectedActions, inheritActions);
            addItemIfPresent( supporter, -25 /* conceptActionTriggerManual */, selectedActions, inheritActions); // conceptActionTriggerManual
            addItemIfPresent( supporter, 5 /* reopen */, selectedActions, inheritActions); //reopen
            addItemIfPresent( supporter, 8 /* manipulation */, selectedActions, inheritActions); // manipulation
            addItemIfPresent( supporter, -22 /* addCommentSelectVisibilityGroup */, selectedActions, inheritActions); // addCommentSelectVisibilityGroup


            // Besides the fixed supporter IDs, every further action returned by getAll is appended
            // to the supporter group unless one of the two filters below skips it.
            List<ActionVO> all = ActionManager.getInstance().getAll( true );
            for(ActionVO actionVO: all )
            {
                // special is tested as a bit mask, so an action is skipped whenever that bit is
                // set, whatever other bits it carries; for example, a special of 5 or 6 is
                // skipped, while 3 is not.
                int special = actionVO.getSpecial();
                if( ( special & 4 ) > 0 ) // actions with special flag 4 are not listed
                    continue;

                // The skipped range is -39 to 10 inclusive, except 9, so only ID 9 and IDs below
                // -39 or above 10 are added here; for example, 11 and -40 are added, while -5 is
                // not.
                if( actionVO.getId() >= -39 && actionVO.getId() <= 10 && actionVO.getId() != 9)
                    continue; // die Internen wurden bereits verarbeitet

                addItemIfPresent( supporter, actionVO.getId(), selectedActions, inheritActions);
            }
            sort( supporter );

            List<AllowedActionsItem> supporter_organisation = new ArrayList<>();
            result.add(
                new AllowedActionsItemGroup(
                    supporter_organisation,
                    HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.actions.group.supporter_organization" )
                )
            );
            // All of these IDs, and those of the field group below, lie in the range the loop
            // skips, so none of them also lands in the supporter group.
            addItemIfPresent( supporter_organisation, -1 /* assignOtherOrgUnit */, selectedActions, inheritActions);
            addItemIfPresent( supporter_organisation, -13 /* assign-team */, selectedActions, inheritActions);
            addItemIfPresent( supporter_organisation, -19 /* assign-self-team */, selectedActions, inheritActions);
            addItemIfPresent( supporter_organisation, -34 /* assign-task */, selectedActions, inheritActions);
            addItemIfPresent( supporter_organisation, -33 /* assign-read-task */, selectedActions, inheritActions);
            addItemIfPresent( supporter_organisation, -20 /* reportticket */, selectedActions, inheritActions);
            addItemIfPresent( supporter_organisation, -35 /* notifySideChange */, selectedActions, inheritActions);

            addItemIfPresent( supporter_organisation, -37 /* copyTickets */, selectedActions, inheritActions);
            addItemIfPresent( supporter_organisation, -38 /* splitTickets */, selectedActions, inheritActions);
            sort( supporter_organisation );

            // Felder
            List<AllowedActionsItem> felder = new ArrayList<>();
            result.add(
                new AllowedActionsItemGroup(
                    felder,
                    HDFieldDisplayNameProvider.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.actions.group.fields" )
                )
            );
            addItemIfPresent( felder, -31 /*  EditSubject */, selectedActions, inheritActions);
            addItemIfPresent( felder, -30 /*  EditStatus */, selectedActions, inheritActions);
            addItemIfPresent( felder, -29 /*  EditAssignmentDoNotNotify */, selectedActions, inheritActions);
            addItemIfPresent( felder, -26 /*  EditPriorityGroup */, selectedActions, inheritActions);
            addItemIfPresent( felder, -28 /*  EditAssignedTo */, selectedActions, inheritActions);
            addItemIfPresent( felder, -27 /*  EditPriority */, selectedActions, inheritActions);
            addItemIfPresent( felder, 3 /*  EditDeadline */, selectedActions, inheritActions);
            addItemIfPresent( felder, -10 /*  EditChangeName */, selectedActions, inheritActions);
            addItemIfPresent( felder, -17 /*  EditAssignedTeam */, selectedActions, inheritActions);
            addItemIfPresent( felder, -15 /*  EditAssignToTask */, selectedActions, inheritActions);
            sort( felder );
        }

        return result;

    }



    /**
     * Looks the ID up through the ActionManager singleton and silently skips it when get returns
     * null, so IDs unknown to the installation yield no item. The two flags are separate
     * membership tests, so an ID can be both selected and inherited.
     */
    private static void addItemIfPresent(List<AllowedActionsItem> list, int actionId, Set<Integer> selectedActions, Set<Integer> inheritActions )
    {
        ActionManager manager = ActionManager.getInstance();
        ActionVO actionVO = manager.get( actionId );
        if( actionVO == null )
            return;

        list.add( new AllowedActionsItem( actionVO, selectedActions.contains( actionId ), inheritActions.contains( actionId )) );
    }

    private static void sort(List<AllowedActionsItem> group) {
        // String.compareTo is case-sensitive and compares character codes, so uppercase names sort
        // before lowercase ones; for example, "Zoom" comes before "assign".
        Collections.sort( group, (a1,a2) -> a1.getName().compareTo( a2.getName() ) );
    }




}
