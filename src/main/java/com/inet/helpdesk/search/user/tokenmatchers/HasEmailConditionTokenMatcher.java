/*
 * Turns the "hasemail" search token into a search expression. An empty value counts as "1". A
 * value the analyzer rejects becomes a plain text search for the token name and the value
 * together. A valid value is standardized first: "1" gives a starts-with condition on the email
 * field with an empty prefix, and any other standardized value gives an equals-null condition on
 * the email field.
 */
package com.inet.helpdesk.search.user.tokenmatchers;

import com.inet.helpdesk.search.user.HasEmailSearchTagValueAnalyzer;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;

/**
 * A {@link ConditionTokenMatcher} for the hasemail search token.
 */

public class HasEmailConditionTokenMatcher implements ConditionTokenMatcher
{
    private HasEmailSearchTagValueAnalyzer valueAnalyzer = new HasEmailSearchTagValueAnalyzer();

    @Override
    public String getTag()
    {
        return "hasemail";
    }

    @Override
    public String getDisplayName()
    {
        return "hasemail";
    }

    @Override
    public SearchExpression createSearchExpression( String value, boolean quote, boolean useGenericLocale )
    {
        if( value.trim().isEmpty() )
        {
            value = "1"; // for empty search value, assume that only the presence of an email is wanted
        }

        // Rejected input is not dropped: both the word "hasemail" and the raw value must then
        // appear as text prefixes, so the query still narrows results.
        if( !valueAnalyzer.isValid( value ) )
        {
            AndSearchExpression andExpr = new AndSearchExpression();
            andExpr.add( new SearchCondition( null, SearchCondition.SearchTermOperator.StartsWith, getDisplayName() ) );
            andExpr.add( new SearchCondition( null, SearchCondition.SearchTermOperator.StartsWith, value ) );
            return andExpr;
        }

        String standardizedValue = valueAnalyzer.createStandardizedValueFor( value );
        if( "1".equals( standardizedValue ) )
        {
            return new SearchCondition( "email", SearchCondition.SearchTermOperator.StartsWith, "" );
        }
        else
        {
            return new SearchCondition( "email", SearchCondition.SearchTermOperator.Equals, null );
        }
    }
}
