/*
 * Part of the stand-in of the host framework's user search: what turns a token "tag:value" of a
 * search phrase into a search expression. The UserSearchEngine does it with its token matchers.
 */
package com.inet.usersandgroups.api.user.search;

import com.inet.search.command.SearchExpression;

/**
 * Turns the tokens of a user search phrase into expressions.
 */
public interface UserSearchTokens {

    /**
     * @param tag the tag of the token, the part before the colon
     * @param value the value of the token, the part after the colon
     * @return the expression, null if no token matcher knows the tag
     */
    SearchExpression createSearchExpression( String tag, String value );
}
