/*
 * Stand-in for the host framework's TextSearchCommandBuilder: reads a search phrase into a search
 * command, and writes expressions back as phrases.
 */
package com.inet.search.command;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.inet.http.servlet.ClientLocale;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

/**
 * Reads a search phrase. The parts of a phrase, separated by blanks, must all be true:
 * <ul>
 * <li>{@code word} finds entries with a word starting so in any tag of a positive priority;
 * {@code "some words"} finds the words in a row.</li>
 * <li>{@code name:value} is a condition on the tag or token matcher of that name: its key in a
 * generic phrase, its display name (lower case, without blanks) or its key in a phrase of a locale.
 * On a text tag a bare value finds words starting so and a quoted value the words in a row; on map
 * tags the value is the key or the display name of a map entry; on date tags a relative date such
 * as {@code 7d} (hours h, days d, weeks w, months m, years y back from now) finds the entries since
 * then.</li>
 * <li>{@code name:>=value}, {@code >}, {@code <=}, {@code <} compare, {@code name:!value} is the
 * opposite of {@code name:value}, {@code name:low..high} is a range.</li>
 * <li>{@code name:value*} finds values starting so, {@code name:*} entries with a value and
 * {@code name:""} entries without one.</li>
 * <li>{@code -part} takes the hits of the part away, {@code a OR b} needs one of them, and
 * parentheses group parts.</li>
 * </ul>
 */
public class TextSearchCommandBuilder {

    private static final Pattern RELATIVE_DATE = Pattern.compile( "(\\d+)([hdwmy])", Pattern.CASE_INSENSITIVE );

    private static final Pattern DAY           = Pattern.compile( "\\d{4}-\\d{2}-\\d{2}" );

    private static final Pattern DATE_TIME     = Pattern.compile( "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2})?" );

    private static final Pattern NUMBER        = Pattern.compile( "-?\\d+" );

    private final IndexSearchEngine<?> engine;

    private final String               phrase;

    /**
     * @param searchEngine the index whose tags and token matchers the phrase names
     * @param phrase the phrase, null for none
     */
    public TextSearchCommandBuilder( IndexSearchEngine<?> searchEngine, String phrase ) {
        this.engine = searchEngine;
        this.phrase = phrase == null ? "" : phrase;
    }

    /**
     * Reads the phrase as written in the locale of the current thread.
     * @return the command
     */
    public SearchCommand build() {
        return build( ClientLocale.getThreadLocale() );
    }

    /**
     * Reads the phrase as written in a locale: names and map values are display names of that
     * locale (keys are understood as well).
     * @param locale the locale, null for the current one
     * @return the command, in that locale
     */
    public SearchCommand build( Locale locale ) {
        Locale previous = ClientLocale.getThreadLocale();
        if( locale != null ) {
            ClientLocale.setThreadLocale( locale );
        }
        try {
            return new SearchCommand( locale, new Parser( false ).sequence( false ) );
        } finally {
            ClientLocale.setThreadLocale( previous );
        }
    }

    /**
     * Reads the phrase in its generic form: names and map values are keys.
     * @return the command
     */
    public SearchCommand buildWithGenericLocale() {
        return new SearchCommand( (Locale)null, new Parser( true ).sequence( false ) );
    }

    /**
     * The form of a display name as a name in a phrase.
     * @param displayName the display name
     * @return it in lower case, without blanks, colons, quotes and parentheses
     */
    public static String normalizedTagDisplayName( String displayName ) {
        StringBuilder name = new StringBuilder();
        String lower = displayName == null ? "" : displayName.toLowerCase( Locale.ROOT );
        for( int i = 0; i < lower.length(); i++ ) {
            char ch = lower.charAt( i );
            if( !Character.isWhitespace( ch ) && ":\"'()".indexOf( ch ) < 0 ) {
                name.append( ch );
            }
        }
        return name.toString();
    }

    /**
     * A point in time from a value or term: a number of milliseconds, a date, a day "yyyy-MM-dd", a
     * time "yyyy-MM-ddTHH:mm[:ss]" or a relative date such as "7d" back from now.
     * @param value the value
     * @return the milliseconds, null if it is none of these
     */
    public static Long toMillis( Object value ) {
        if( value instanceof Number ) {
            return Long.valueOf( ( (Number)value ).longValue() );
        }
        if( value instanceof java.util.Date ) {
            return Long.valueOf( ( (java.util.Date)value ).getTime() );
        }
        if( value == null ) {
            return null;
        }
        String text = value.toString().trim();
        Matcher relative = RELATIVE_DATE.matcher( text );
        if( relative.matches() ) {
            long count = Long.parseLong( relative.group( 1 ) );
            ZonedDateTime now = ZonedDateTime.now();
            switch( Character.toLowerCase( relative.group( 2 ).charAt( 0 ) ) ) {
                case 'h':
                    now = now.minusHours( count );
                    break;
                case 'd':
                    now = now.minusDays( count );
                    break;
                case 'w':
                    now = now.minusWeeks( count );
                    break;
                case 'm':
                    now = now.minusMonths( count );
                    break;
                default:
                    now = now.minusYears( count );
            }
            return Long.valueOf( now.toInstant().toEpochMilli() );
        }
        if( DAY.matcher( text ).matches() ) {
            return Long.valueOf( LocalDate.parse( text ).atStartOfDay( ZoneId.systemDefault() ).toInstant().toEpochMilli() );
        }
        if( DATE_TIME.matcher( text ).matches() ) {
            return Long.valueOf( LocalDateTime.parse( text ).atZone( ZoneId.systemDefault() ).toInstant().toEpochMilli() );
        }
        if( NUMBER.matcher( text ).matches() ) {
            return Long.valueOf( text );
        }
        return null;
    }

    /**
     * @param term a term
     * @return whether it names a whole day ("yyyy-MM-dd"), which Equals matches during the day
     */
    public static boolean isDayTerm( Object term ) {
        return term instanceof String && DAY.matcher( ( (String)term ).trim() ).matches();
    }

    /**
     * Builds the expression of "tag:value" on an index, for a value read from a phrase.
     * @param engine the index
     * @param tagKey the key of the tag or token matcher
     * @param value the value; a leading comparison such as "&gt;=" applies
     * @param equals whether the value was quoted
     * @param generic whether the value is in its generic form
     * @return the expression
     */
    static SearchExpression createExpression( IndexSearchEngine<?> engine, String tagKey, String value, boolean equals, boolean generic ) {
        TokenMatcher matcher = engine.getTokenMatcher( tagKey );
        if( matcher instanceof ConditionTokenMatcher ) {
            return ( (ConditionTokenMatcher<?>)matcher ).createSearchExpression( value, equals, generic );
        }
        SearchTag tag = engine.getTag( tagKey );
        String op = operatorText( value, 0 );
        String rest = value.substring( op.length() );
        SearchExpression expression = tag == null ? null : createCondition( tag, op, rest, equals, false, generic );
        if( expression == null ) {
            SearchTermOperator operator = operator( op );
            expression = new SearchCondition( tagKey, operator != null ? operator : equals ? SearchTermOperator.Equals : SearchTermOperator.StartsWith, rest, true );
        }
        return expression;
    }

    private static SearchExpression createCondition( SearchTag tag, String op, String value, boolean quoted, boolean star, boolean generic ) {
        String key = tag.getKey();
        SearchDataType type = tag.getDataType();
        boolean map = type == SearchDataType.IntegerMap || type == SearchDataType.StringMap;
        SearchTermOperator operator = operator( op );
        if( operator != null && operator != SearchTermOperator.Equals ) {
            return new SearchCondition( key, operator, convert( tag, value, generic ), true );
        }
        quoted |= operator == SearchTermOperator.Equals;
        if( quoted && value.isEmpty() && !star ) {
            return new SearchCondition( key, SearchTermOperator.Equals, null, true );
        }
        if( !quoted && value.isEmpty() ) {
            return null;
        }
        if( !quoted && value.endsWith( "*" ) ) {
            value = value.substring( 0, value.length() - 1 );
            star = true;
        }
        if( star ) {
            return new SearchCondition( key, SearchTermOperator.StartsWith, value, true );
        }
        int range = quoted ? -1 : value.indexOf( ".." );
        if( range > 0 && range + 2 < value.length() ) {
            Object[] bounds = { convert( tag, value.substring( 0, range ), generic ), convert( tag, value.substring( range + 2 ), generic ) };
            return new SearchCondition( key, SearchTermOperator.BETWEEN, bounds, true );
        }
        if( type == SearchDataType.Date && RELATIVE_DATE.matcher( value ).matches() ) {
            return new SearchCondition( key, SearchTermOperator.GE, value, true );
        }
        if( type == SearchDataType.String ) {
            return new SearchCondition( key, quoted ? SearchTermOperator.Equals : SearchTermOperator.StartsWith, value, true );
        }
        if( map ) {
            Object mapKey = toKey( tag, value, generic );
            if( mapKey == null && !quoted ) {
                return new SearchCondition( key, SearchTermOperator.StartsWith, value, true );
            }
            return new SearchCondition( key, SearchTermOperator.Equals, mapKey != null ? mapKey : value, true );
        }
        return new SearchCondition( key, SearchTermOperator.Equals, convert( tag, value, generic ), true );
    }

    private static Object convert( SearchTag tag, String value, boolean generic ) {
        switch( tag.getDataType() ) {
            case IntegerMap:
            case StringMap:
                Object mapKey = toKey( tag, value, generic );
                if( mapKey != null ) {
                    return mapKey;
                }
                return tag.getDataType() == SearchDataType.IntegerMap ? toNumber( value ) : value;
            case Integer:
                return toNumber( value );
            default:
                return value;
        }
    }

    private static Object toNumber( String value ) {
        if( NUMBER.matcher( value ).matches() ) {
            long number = Long.parseLong( value );
            return number == (int)number ? (Object)Integer.valueOf( (int)number ) : (Object)Long.valueOf( number );
        }
        return value;
    }

    /**
     * The key of a map entry named by its display name (not in a generic phrase) or by its key.
     */
    private static Object toKey( SearchTag tag, String value, boolean generic ) {
        Map<?, ?> map = mapDataOf( tag );
        if( !generic ) {
            for( Map.Entry<?, ?> entry : map.entrySet() ) {
                if( entry.getValue() != null && entry.getValue().toString().equalsIgnoreCase( value ) ) {
                    return entry.getKey();
                }
            }
        }
        for( Object key : map.keySet() ) {
            if( key != null && key.toString().equals( value ) ) {
                return key;
            }
        }
        return null;
    }

    private static Map<?, ?> mapDataOf( SearchTag tag ) {
        Map<?, ?> map = tag == null ? null : tag.getMapData();
        return map == null ? Collections.emptyMap() : map;
    }

    private static String displayNameOf( TokenMatcher matcher ) {
        try {
            return matcher.getDisplayName();
        } catch( RuntimeException e ) {
            return matcher.getTag();
        }
    }

    private static String operatorText( String text, int pos ) {
        for( String op : new String[] { ">=", "<=", "!=", ">", "<", "!", "=" } ) {
            if( text.startsWith( op, pos ) ) {
                return op;
            }
        }
        return "";
    }

    private static SearchTermOperator operator( String op ) {
        switch( op ) {
            case ">=":
                return SearchTermOperator.GE;
            case ">":
                return SearchTermOperator.GT;
            case "<=":
                return SearchTermOperator.LE;
            case "<":
                return SearchTermOperator.LT;
            case "!":
            case "!=":
                return SearchTermOperator.Unequals;
            case "=":
                return SearchTermOperator.Equals;
            default:
                return null;
        }
    }

    /**
     * Writes a condition, see {@link SearchCondition#toPhrase(StringBuilder, IndexSearchEngine, boolean)}.
     */
    static void appendCondition( StringBuilder phrase, String tag, SearchTermOperator op, Object term, IndexSearchEngine<?> engine, boolean generic ) {
        if( tag == null ) {
            String value = String.valueOf( term );
            if( op == SearchTermOperator.StartsWith ) {
                phrase.append( isBare( value ) ? value : quote( value ) + '*' );
            } else {
                phrase.append( quote( value ) );
            }
            return;
        }
        SearchTag searchTag = engine.getTag( tag );
        String name = generic || searchTag == null ? tag : normalizedTagDisplayName( displayNameOf( searchTag ) );
        switch( op ) {
            case IN:
                Collection<?> values = asCollection( term );
                if( values.isEmpty() ) {
                    // nothing has a value and none
                    phrase.append( '(' ).append( name ).append( ":* -" ).append( name ).append( ":*)" );
                    return;
                }
                phrase.append( '(' );
                String separator = "";
                for( Object value : values ) {
                    phrase.append( separator ).append( name ).append( ':' ).append( value == null ? "\"\"" : quote( valueText( searchTag, value, generic ) ) );
                    separator = " OR ";
                }
                phrase.append( ')' );
                return;
            case BETWEEN:
                List<Object> bounds = new ArrayList<>( asCollection( term ) );
                phrase.append( name ).append( ':' ).append( valueText( searchTag, bounds.get( 0 ), generic ) ).append( ".." );
                phrase.append( valueText( searchTag, bounds.get( bounds.size() - 1 ), generic ) );
                return;
            case Equals:
                phrase.append( name ).append( ':' ).append( term == null ? "\"\"" : quote( valueText( searchTag, term, generic ) ) );
                return;
            case StartsWith:
                String prefix = term == null ? "" : term.toString();
                phrase.append( name ).append( ':' );
                if( prefix.isEmpty() ) {
                    phrase.append( '*' );
                } else if( searchTag != null && searchTag.getDataType() == SearchDataType.String && isBare( prefix ) ) {
                    phrase.append( prefix );
                } else {
                    phrase.append( isBare( prefix ) ? prefix : quote( prefix ) ).append( '*' );
                }
                return;
            case Unequals:
                if( term == null ) {
                    phrase.append( name ).append( ":*" );
                    return;
                }
                phrase.append( name ).append( ":!" ).append( quote( valueText( searchTag, term, generic ) ) );
                return;
            default:
                String value = valueText( searchTag, term, generic );
                String opText = op == SearchTermOperator.GE ? ">=" : op == SearchTermOperator.GT ? ">" : op == SearchTermOperator.LE ? "<=" : "<";
                phrase.append( name ).append( ':' ).append( opText ).append( isBare( value ) ? value : quote( value ) );
        }
    }

    /**
     * Writes a part of a list: an AND of several parts in parentheses.
     */
    static void appendPart( StringBuilder phrase, SearchExpression expression, IndexSearchEngine<?> engine, boolean generic ) {
        if( expression.getType() == SearchExpression.Type.And ) {
            List<?> list = (List<?>)expression;
            if( list.size() == 1 ) {
                appendPart( phrase, (SearchExpression)list.get( 0 ), engine, generic );
                return;
            }
            phrase.append( '(' );
            expression.toPhrase( phrase, engine, generic );
            phrase.append( ')' );
        } else {
            expression.toPhrase( phrase, engine, generic );
        }
    }

    /**
     * Writes parts in parentheses with a separator.
     */
    static void appendList( StringBuilder phrase, List<SearchExpression> parts, String separator, IndexSearchEngine<?> engine, boolean generic ) {
        phrase.append( '(' );
        for( int i = 0; i < parts.size(); i++ ) {
            if( i > 0 ) {
                phrase.append( separator );
            }
            appendPart( phrase, parts.get( i ), engine, generic );
        }
        phrase.append( ')' );
    }

    private static String valueText( SearchTag tag, Object value, boolean generic ) {
        if( !generic && tag != null && ( tag.getDataType() == SearchDataType.IntegerMap || tag.getDataType() == SearchDataType.StringMap ) ) {
            for( Map.Entry<?, ?> entry : mapDataOf( tag ).entrySet() ) {
                if( entry.getKey() != null && entry.getValue() != null && entry.getKey().toString().equals( String.valueOf( value ) ) ) {
                    return entry.getValue().toString();
                }
            }
        }
        if( value instanceof java.util.Date ) {
            return String.valueOf( ( (java.util.Date)value ).getTime() );
        }
        return String.valueOf( value );
    }

    private static Collection<?> asCollection( Object term ) {
        if( term instanceof Collection ) {
            return (Collection<?>)term;
        }
        if( term instanceof Object[] ) {
            return Arrays.asList( (Object[])term );
        }
        return term == null ? Collections.emptyList() : Collections.singletonList( term );
    }

    private static boolean isBare( String value ) {
        if( value.isEmpty() || value.equals( "OR" ) || value.contains( ".." ) || "-!<>=*".indexOf( value.charAt( 0 ) ) >= 0 ) {
            return false;
        }
        for( int i = 0; i < value.length(); i++ ) {
            char ch = value.charAt( i );
            if( Character.isWhitespace( ch ) || "\"'():*\\".indexOf( ch ) >= 0 ) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param value a value
     * @return it in double quotes, with quotes and backslashes escaped by a backslash
     */
    static String quote( String value ) {
        return '"' + value.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) + '"';
    }

    /**
     * Reads the phrase of the builder.
     */
    private final class Parser {

        private final String                  text    = phrase;

        private final boolean                 generic;

        private final Set<SearchExpression>   chained = Collections.newSetFromMap( new IdentityHashMap<>() );

        private int                           pos;

        Parser( boolean generic ) {
            this.generic = generic;
        }

        /**
         * Parts up to the end, or up to the closing parenthesis of a group.
         */
        List<SearchExpression> sequence( boolean group ) {
            List<SearchExpression> items = new ArrayList<>();
            boolean or = false;
            while( true ) {
                while( pos < text.length() && Character.isWhitespace( text.charAt( pos ) ) ) {
                    pos++;
                }
                if( pos >= text.length() ) {
                    return items;
                }
                if( text.charAt( pos ) == ')' ) {
                    pos++;
                    if( group ) {
                        return items;
                    }
                    continue;
                }
                if( !items.isEmpty() && text.startsWith( "OR", pos )
                    && ( pos + 2 == text.length() || Character.isWhitespace( text.charAt( pos + 2 ) ) || text.charAt( pos + 2 ) == '(' ) ) {
                    pos += 2;
                    or = true;
                    continue;
                }
                SearchExpression expression = term();
                if( expression == null ) {
                    continue;
                }
                if( or ) {
                    SearchExpression last = items.remove( items.size() - 1 );
                    OrSearchExpression orExpression;
                    if( chained.contains( last ) ) {
                        orExpression = (OrSearchExpression)last;
                    } else {
                        orExpression = new OrSearchExpression();
                        orExpression.add( last );
                        chained.add( orExpression );
                    }
                    orExpression.add( expression );
                    items.add( orExpression );
                    or = false;
                } else {
                    items.add( expression );
                }
            }
        }

        private SearchExpression term() {
            boolean negate = false;
            if( text.charAt( pos ) == '-' && pos + 1 < text.length() && !Character.isWhitespace( text.charAt( pos + 1 ) ) ) {
                negate = true;
                pos++;
            }
            SearchExpression expression = atom();
            return expression == null || !negate ? expression : new SubtractSearchExpression( expression );
        }

        private SearchExpression atom() {
            char ch = text.charAt( pos );
            if( ch == '(' ) {
                pos++;
                List<SearchExpression> list = sequence( true );
                if( list.size() <= 1 ) {
                    return list.isEmpty() ? null : list.get( 0 );
                }
                AndSearchExpression and = new AndSearchExpression();
                and.addAll( list );
                return and;
            }
            if( ch == '"' || ch == '\'' ) {
                String value = quoted();
                return freeText( value, !star() );
            }
            int start = pos;
            while( pos < text.length() ) {
                char c = text.charAt( pos );
                if( Character.isWhitespace( c ) || "()\"'".indexOf( c ) >= 0 ) {
                    break;
                }
                if( c == ':' ) {
                    TokenMatcher matcher = pos > start ? engine.findTokenMatcher( text.substring( start, pos ), generic ) : null;
                    if( matcher != null ) {
                        pos++;
                        return tagged( matcher );
                    }
                    break;
                }
                pos++;
            }
            pos = start;
            while( pos < text.length() && !Character.isWhitespace( text.charAt( pos ) ) && text.charAt( pos ) != ')' ) {
                pos++;
            }
            String word = text.substring( start, pos );
            return freeText( word.endsWith( "*" ) ? word.substring( 0, word.length() - 1 ) : word, false );
        }

        private SearchExpression tagged( TokenMatcher matcher ) {
            String op = operatorText( text, pos );
            pos += op.length();
            String value;
            boolean quoted = false;
            boolean star = false;
            if( pos < text.length() && ( text.charAt( pos ) == '"' || text.charAt( pos ) == '\'' ) ) {
                value = quoted();
                quoted = true;
                star = star();
            } else {
                int start = pos;
                while( pos < text.length() && !Character.isWhitespace( text.charAt( pos ) ) && text.charAt( pos ) != ')' ) {
                    pos++;
                }
                value = text.substring( start, pos );
            }
            if( matcher instanceof SearchTag ) {
                return createCondition( (SearchTag)matcher, op, value, quoted, star, generic );
            }
            if( matcher instanceof ConditionTokenMatcher && !( value.isEmpty() && !quoted ) ) {
                return ( (ConditionTokenMatcher<?>)matcher ).createSearchExpression( op + value, quoted, generic );
            }
            return null;
        }

        private SearchExpression freeText( String value, boolean exact ) {
            if( TextSearchTokenizer.DEFAULT.tokens( value, SearchTokenizer.TYPE_SEARCH ).isEmpty() ) {
                return null;
            }
            return new SearchCondition( null, exact ? SearchTermOperator.Equals : SearchTermOperator.StartsWith, value, true );
        }

        private boolean star() {
            if( pos < text.length() && text.charAt( pos ) == '*' ) {
                pos++;
                return true;
            }
            return false;
        }

        private String quoted() {
            char quote = text.charAt( pos++ );
            StringBuilder value = new StringBuilder();
            while( pos < text.length() ) {
                char ch = text.charAt( pos++ );
                if( ch == '\\' && pos < text.length() ) {
                    value.append( text.charAt( pos++ ) );
                } else if( ch == quote ) {
                    break;
                } else {
                    value.append( ch );
                }
            }
            return value.toString();
        }
    }
}
