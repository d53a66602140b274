/*
 * Stand-in for the host framework's VetoType: the kind of server action that registered veto
 * powers may hold up, for example the start of a plug-in's server part.
 */
package com.inet.plugin.veto;

/**
 * A kind of action that can be vetoed.
 */
public class VetoType {

    private final String name;

    private final int    priority;

    /**
     * @param name the name of the action
     * @param priority the order among the veto types, the lower the earlier it is checked
     */
    public VetoType( String name, int priority ) {
        this.name = name;
        this.priority = priority;
    }

    /**
     * @return the name of the action
     */
    public String getName() {
        return name;
    }

    /**
     * @return the order among the veto types, the lower the earlier it is checked
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @return the name
     */
    @Override
    public String toString() {
        return name;
    }
}
