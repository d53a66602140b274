/*
 * Stand-in for the host framework's VetoPower: registered in the ServerPluginManager, it may hold
 * up the actions of its type; the host asks all veto powers of a type before it runs the action.
 */
package com.inet.plugin.veto;

import java.util.List;

import com.inet.plugin.ServerPluginManager;

/**
 * May veto the actions of one type.
 */
public interface VetoPower {

    /**
     * @return the type of the actions this may veto
     */
    VetoType getType();

    /**
     * @return the veto against the action now, null if it may run
     */
    VetoSemaphore checkForVeto();

    /**
     * Asks the veto powers registered in the plug-in manager whether an action of the type may run now.
     * @param type the type of the action
     * @return the first veto raised, null if none raises one
     */
    static VetoSemaphore checkForVeto( VetoType type ) {
        List<VetoPower> powers = ServerPluginManager.getInstance().get( VetoPower.class );
        for( VetoPower power : powers ) {
            if( power.getType() == type ) {
                VetoSemaphore veto = power.checkForVeto();
                if( veto != null ) {
                    return veto;
                }
            }
        }
        return null;
    }
}
