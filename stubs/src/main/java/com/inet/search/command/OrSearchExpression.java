/*
 * Stand-in for the host framework's OrSearchExpression: a list of expressions of which one must
 * be true.
 */
package com.inet.search.command;

import java.util.ArrayList;

/**
 * True if any of its expressions is true; an empty one is false.
 */
public class OrSearchExpression extends ArrayList<SearchExpression> implements SearchExpression {

    private static final long serialVersionUID = 1L;

    @Override
    public Type getType() {
        return Type.Or;
    }
}
