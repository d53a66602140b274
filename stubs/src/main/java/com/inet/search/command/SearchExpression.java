/*
 * Stand-in for the host framework's SearchExpression: a part of a search command, either a single
 * condition or a combination of expressions.
 */
package com.inet.search.command;

/**
 * A part of a search command.
 */
public interface SearchExpression {

    /**
     * The kinds of expression.
     */
    enum Type {
        /** a single condition on one tag */
        Condition,
        /** true if any of its expressions is true */
        Or
    }

    /**
     * @return the kind of this expression
     */
    Type getType();
}
