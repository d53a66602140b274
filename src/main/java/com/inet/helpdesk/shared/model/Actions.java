package com.inet.helpdesk.shared.model;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;

/**
 * How the steps of the actions behave in a bundle of tickets (a master and its slaves).
 */
public class Actions
{
    private Actions()
    {
    }

    /**
     * A step that comes in from the owner of a slave (an answer by mail, a bounced mail, a comment or a reactivation
     * by the end user) is filed under the master of the bundle, where the bundle is worked on.
     *
     * @param actionID the action of a step
     * @return whether a step of the action on a slave is filed under the master of the bundle
     */
    public static boolean isMoveReaStepWithActionFromBundleSlaveToMaster( int actionID )
    {
        switch( actionID )
        {
            case -23:
            case -12:
            case -11:
            case -9:
            case -2:
                return true;
            default:
                return false;
        }
    }

    /**
     * The steps of the master of a bundle that the end users see are shown to the owners of the slaves as well.
     *
     * @param actionID the action of a step
     * @return whether the step of the action on the master is visible for the owners of the slaves: whether the action
     *         exists and is not internal
     */
    public static boolean isVisibleForBundleEnduser( int actionID )
    {
        ActionVO action = ActionManager.getInstance().get( actionID );
        return action != null && !action.isInternal();
    }
}
