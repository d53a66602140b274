/*
 * Stand-in for the host framework's IndexSearchEngine: an index of entries held in memory, each
 * entry a map of tag key to value, filled from a search data cache or entry by entry. It evaluates
 * search commands (AND, OR and subtraction of conditions, joins into other indexes, token matchers
 * and tags with a search of their own), ranks hits, iterates ids and values in the order of a tag,
 * and suggests completions of a phrase. Values compare as numbers when both sides are numbers, as
 * points in time on date tags, and otherwise by their string form, without case unless the tag is
 * case sensitive; a collection value matches if any element does.
 */
package com.inet.search.index;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import com.inet.http.servlet.ClientLocale;
import com.inet.search.SearchDataType;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.JoinTokenMatcher;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.command.TokenMatcher;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.search.veto.SearchIndexVeto;

/**
 * A search index. A condition without a tag is a free text search over the tags of a positive
 * priority (date tags left out; map tags by their display values, id tags by whole values), and
 * over the tags joined by suggested {@link JoinTokenMatcher}s.
 * A text search on a tag that such matchers join (for example the owner of a ticket) also finds
 * the entries whose joined entry has the text.
 * @param <K> the type of the ids of the entries
 */
public class IndexSearchEngine<K> {

    private static final int                   MAX_SUGGESTIONS = 20;

    private static final Pattern               NUMBER          = Pattern.compile( "-?\\d+(\\.\\d+)?" );

    private final String                       name;

    private final String                       reindexKey;

    private final boolean                      useOriginalInRecoveryMode;

    private final Class<K>                     keyType;

    private final boolean                      persistent;

    private final Map<String, SearchTag>       tags            = new LinkedHashMap<>();

    private final Map<String, TagIndex<K>>     indexes         = new HashMap<>();

    private final Map<String, TokenMatcher>    matchers        = new LinkedHashMap<>();

    private final Map<String, SearchTag>       matcherTags     = new HashMap<>();

    private final Map<K, Map<String, Object>>  entries         = new HashMap<>();

    private final SearchDataCache.Listener<K>  cacheListener   = new CacheListener();

    private SearchTag                          primaryTag;

    private SearchIndexVeto                    veto;

    private SearchDataCache<K>                 dataCache;

    private int                                loadThreads     = 1;

    private volatile boolean                   loadPending;

    /**
     * @param name the name of the index
     */
    public IndexSearchEngine( String name ) {
        this( name, null, false, null, false );
    }

    /**
     * @param name the name of the index
     * @param reindexKey the key of the state of the data; an index stored with another key is
     *            built again (this stand-in builds every index in memory when it gets its data)
     * @param useOriginalInRecoveryMode whether the index belongs to the original instance of a
     *            server started in recovery mode
     * @param keyType the type of the ids
     * @param persistent whether the host keeps the index between starts (this stand-in keeps every
     *            index in memory only)
     */
    public IndexSearchEngine( String name, String reindexKey, boolean useOriginalInRecoveryMode, Class<K> keyType, boolean persistent ) {
        this.name = name;
        this.reindexKey = reindexKey;
        this.useOriginalInRecoveryMode = useOriginalInRecoveryMode;
        this.keyType = keyType;
        this.persistent = persistent;
    }

    /**
     * @return the name of the index
     */
    public String getName() {
        return name;
    }

    /**
     * @return the key of the state of the data, null if none was given
     */
    public String getReindexKey() {
        return reindexKey;
    }

    /**
     * Adds a tag; a tag with the same key is replaced and its values are indexed again.
     * @param tag the tag
     */
    public synchronized void addTag( SearchTag tag ) {
        if( tags.get( tag.getKey() ) == tag ) {
            return;
        }
        tags.put( tag.getKey(), tag );
        indexes.remove( tag.getKey() );
        if( !( tag instanceof ApiSearchTag ) ) {
            TagIndex<K> index = new TagIndex<>( tag );
            for( Map.Entry<K, Map<String, Object>> entry : entries.entrySet() ) {
                index.put( entry.getKey(), entry.getValue().get( tag.getKey() ) );
            }
            indexes.put( tag.getKey(), index );
        }
    }

    /**
     * @param key the key of a tag or token matcher
     * @return the tag, for a token matcher a tag with its key, display name and data type; null if
     *         the index has none with that key
     */
    public synchronized SearchTag getTag( String key ) {
        SearchTag tag = tags.get( key );
        return tag != null ? tag : matcherTags.get( key );
    }

    /**
     * @return the tags in the order they were added, without the token matchers
     */
    public synchronized List<SearchTag> getTags() {
        return new ArrayList<>( tags.values() );
    }

    /**
     * Adds a token matcher; one with the same key is replaced.
     * @param matcher the matcher
     */
    public synchronized void addTokenMatcher( TokenMatcher matcher ) {
        matchers.put( matcher.getTag(), matcher );
        matcherTags.put( matcher.getTag(), new SearchTag( matcher.getTag(), matcher.getDataType(), false, null, 0, matcher::getDisplayName, false ) );
    }

    /**
     * @return the token matchers in the order they were added
     */
    public synchronized List<TokenMatcher> getTokenMatchers() {
        return new ArrayList<>( matchers.values() );
    }

    /**
     * @param key the key of a token matcher
     * @return the matcher, null if there is none
     */
    public synchronized TokenMatcher getTokenMatcher( String key ) {
        return matchers.get( key );
    }

    /**
     * Finds the tag or token matcher a phrase names.
     * @param tagName the name
     * @param generic true if the name is a key; false if it is a display name in the form of
     *            {@link TextSearchCommandBuilder#normalizedTagDisplayName(String)} (matchers before
     *            tags) or a key
     * @return the tag or matcher, null if none has the name
     */
    public TokenMatcher findTokenMatcher( String tagName, boolean generic ) {
        List<SearchTag> tagList = getTags();
        List<TokenMatcher> matcherList = getTokenMatchers();
        if( !generic ) {
            String normalized = TextSearchCommandBuilder.normalizedTagDisplayName( tagName );
            for( TokenMatcher matcher : matcherList ) {
                if( TextSearchCommandBuilder.normalizedTagDisplayName( displayNameOf( matcher ) ).equals( normalized ) ) {
                    return matcher;
                }
            }
            for( SearchTag tag : tagList ) {
                if( TextSearchCommandBuilder.normalizedTagDisplayName( displayNameOf( tag ) ).equals( normalized ) ) {
                    return tag;
                }
            }
        }
        for( SearchTag tag : tagList ) {
            if( tag.getKey().equalsIgnoreCase( tagName ) ) {
                return tag;
            }
        }
        for( TokenMatcher matcher : matcherList ) {
            if( matcher.getTag().equalsIgnoreCase( tagName ) ) {
                return matcher;
            }
        }
        return null;
    }

    /**
     * Sets the primary tag: ranked hits with the same rank come in the order of its values.
     * @param tag the tag
     */
    public synchronized void setPrimaryTag( SearchTag tag ) {
        this.primaryTag = tag;
    }

    /**
     * @return the primary tag, null if none is set
     */
    public synchronized SearchTag getPrimaryTag() {
        return primaryTag;
    }

    /**
     * @param veto the veto against building the index when it gets its data, null for none
     */
    public synchronized void setSearchIndexVeto( SearchIndexVeto veto ) {
        this.veto = veto;
    }

    /**
     * Sets the source of the entries: all its entries are read now (or, under a veto, on the first
     * use), and each entry it reports changed is read again.
     * @param cache the source
     * @param threads the number of threads that read the entries
     */
    public void setData( SearchDataCache<K> cache, int threads ) {
        synchronized( this ) {
            if( dataCache != null ) {
                dataCache.removeListener( cacheListener );
            }
            dataCache = cache;
            loadThreads = Math.max( 1, threads );
            cache.addListener( cacheListener );
            loadPending = veto != null && veto.isIndexingVetoed( name );
        }
        if( !loadPending ) {
            load();
        }
    }

    private void ensureLoaded() {
        if( loadPending ) {
            loadPending = false;
            load();
        }
    }

    /**
     * Reads all entries of the cache, outside the lock, and replaces the entries with them.
     */
    private void load() {
        SearchDataCache<K> cache;
        int threads;
        synchronized( this ) {
            cache = dataCache;
            threads = loadThreads;
        }
        List<K> keys = new ArrayList<>( cache.getKeys() );
        Map<K, Map<String, Object>> read = new ConcurrentHashMap<>();
        if( threads <= 1 || keys.size() < 2 ) {
            for( K key : keys ) {
                readEntry( cache, key, read );
            }
        } else {
            ExecutorService pool = Executors.newFixedThreadPool( threads );
            try {
                List<Future<?>> futures = new ArrayList<>();
                for( int t = 0; t < threads; t++ ) {
                    int first = t;
                    futures.add( pool.submit( () -> {
                        for( int i = first; i < keys.size(); i += threads ) {
                            readEntry( cache, keys.get( i ), read );
                        }
                    } ) );
                }
                for( Future<?> future : futures ) {
                    future.get();
                }
            } catch( Exception e ) {
                throw new IllegalStateException( "Reading the entries of the index " + name + " failed", e );
            } finally {
                pool.shutdown();
            }
        }
        synchronized( this ) {
            entries.clear();
            indexes.replaceAll( ( key, index ) -> new TagIndex<>( index.getSearchTag() ) );
            read.forEach( this::put );
        }
    }

    private static <K> void readEntry( SearchDataCache<K> cache, K key, Map<K, Map<String, Object>> read ) {
        Map<String, ?> values = cache.get( key );
        if( values != null ) {
            read.put( key, new HashMap<>( values ) );
        }
    }

    /**
     * Adds or replaces an entry.
     * @param id the id of the entry
     * @param values the values by tag key
     */
    public synchronized void put( K id, Map<String, ?> values ) {
        Map<String, Object> copy = new HashMap<>( values );
        entries.put( id, copy );
        for( TagIndex<K> index : indexes.values() ) {
            index.put( id, copy.get( index.getSearchTag().getKey() ) );
        }
    }

    /**
     * Removes an entry.
     * @param id the id of the entry
     */
    public synchronized void remove( K id ) {
        entries.remove( id );
        for( TagIndex<K> index : indexes.values() ) {
            index.remove( id );
        }
    }

    /**
     * @param command the search
     * @return a new mutable set of the ids of all entries that fulfil the command
     */
    public Set<K> simpleSearch( SearchCommand command ) {
        return new HashSet<>( evaluate( command, null ) );
    }

    /**
     * Searches and ranks the hits: those that fulfil more boosting expressions first, then by their
     * score (see {@link SearchResultHolder}), then in the order of the primary tag, then of the ids.
     * @param command the search
     * @return the hits, as many as the result limit of the command allows
     */
    public SearchResult<K> search( SearchCommand command ) {
        return search( command, command.getResultLimit() );
    }

    /**
     * Searches and ranks the hits as {@link #search(SearchCommand)} does.
     * @param command the search
     * @param maxResults the most hits returned; the result limit of the command applies as well
     * @return the first hits, partial if there were more
     */
    public SearchResult<K> search( SearchCommand command, int maxResults ) {
        maxResults = Math.min( maxResults, command.getResultLimit() );
        SearchResultHolder<K> holder = new SearchResultHolder<>( this );
        List<K> ids = new ArrayList<>( evaluate( command, holder ) );
        List<Set<K>> boosts = new ArrayList<>();
        for( SearchExpression boosting : command.getBoostingExpressions() ) {
            boosts.add( evaluate( new SearchCommand( command.getLocale(), boosting ), null ) );
        }
        Map<K, Object> primary = new HashMap<>();
        SearchTag primaryTag = getPrimaryTag();
        synchronized( this ) {
            TagIndex<K> index = primaryTag == null ? null : indexes.get( primaryTag.getKey() );
            for( K id : ids ) {
                primary.put( id, index == null ? null : index.getValue( id ) );
            }
        }
        Comparator<K> order = Comparator.comparingInt( id -> {
            int count = 0;
            for( Set<K> boost : boosts ) {
                count += boost.contains( id ) ? 1 : 0;
            }
            return -count;
        } );
        order = order.thenComparingInt( id -> -holder.getScore( id ) );
        order = order.thenComparing( primary::get, Comparator.nullsLast( ( a, b ) -> compareValues( primaryTag, a, b ) ) );
        order = order.thenComparing( ( a, b ) -> compareValues( null, a, b ) );
        ids.sort( order );
        List<SearchResultEntry<K>> result = new ArrayList<>();
        for( K id : ids.subList( 0, Math.min( maxResults, ids.size() ) ) ) {
            result.add( new SearchResultEntry<>( id ) );
        }
        return new SearchResult<>( result, ids.size() > maxResults );
    }

    /**
     * Suggests completions of the last part of a phrase: for "name:start" the display values of the
     * tag or token matcher that start so; otherwise the suggested tags and matchers whose name
     * starts so, and the values of tags that suggest their values.
     * @param phrase the phrase being typed, in the locale of the current thread
     * @param usage only values of the entries it accepts, null for all
     * @return the suggestions, at most 20
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public List<SuggestedValue> getSuggestedValues( String phrase, Predicate<? super K> usage ) {
        ensureLoaded();
        List<SuggestedValue> result = new ArrayList<>();
        String text = phrase == null ? "" : phrase;
        if( text.isEmpty() || Character.isWhitespace( text.charAt( text.length() - 1 ) ) ) {
            return result;
        }
        int start = text.length();
        while( start > 0 && !Character.isWhitespace( text.charAt( start - 1 ) ) ) {
            start--;
        }
        while( start < text.length() && ( text.charAt( start ) == '-' || text.charAt( start ) == '(' ) ) {
            start++;
        }
        String before = text.substring( 0, start );
        String token = text.substring( start );
        int colon = token.indexOf( ':' );
        if( colon > 0 ) {
            String tagName = token.substring( 0, colon );
            String prefix = token.substring( colon + 1 ).replaceFirst( "^(>=|<=|!=|>|<|!|=)?[\"']?", "" );
            TokenMatcher matcher = findTokenMatcher( tagName, false );
            Iterator<String> values;
            if( matcher instanceof SearchTag ) {
                values = createDisplayValuesIterator( (SearchTag)matcher, prefix, usage );
            } else if( matcher instanceof ConditionTokenMatcher ) {
                values = ( (ConditionTokenMatcher)matcher ).createDisplayValuesIterator( prefix, (Predicate)usage );
            } else {
                return result;
            }
            while( values.hasNext() && result.size() < MAX_SUGGESTIONS ) {
                String value = values.next();
                result.add( new SuggestedValue( matcher.getTag(), displayNameOf( matcher ), value, before + tagName + ':' + quote( value ) ) );
            }
            return result;
        }
        String normalized = TextSearchCommandBuilder.normalizedTagDisplayName( token );
        if( normalized.isEmpty() ) {
            return result;
        }
        List<TokenMatcher> named = new ArrayList<>( getTokenMatchers() );
        named.addAll( getTags() );
        for( TokenMatcher matcher : named ) {
            String tagName = TextSearchCommandBuilder.normalizedTagDisplayName( displayNameOf( matcher ) );
            if( matcher.isSuggestedTag() && tagName.startsWith( normalized ) && result.size() < MAX_SUGGESTIONS ) {
                result.add( new SuggestedValue( matcher.getTag(), displayNameOf( matcher ), null, before + tagName + ':' ) );
            }
        }
        for( SearchTag tag : getTags() ) {
            if( tag.isSuggestValues() ) {
                String tagName = TextSearchCommandBuilder.normalizedTagDisplayName( displayNameOf( tag ) );
                Iterator<String> values = createDisplayValuesIterator( tag, token, usage );
                while( values.hasNext() && result.size() < MAX_SUGGESTIONS ) {
                    String value = values.next();
                    result.add( new SuggestedValue( tag.getKey(), displayNameOf( tag ), value, before + tagName + ':' + quote( value ) ) );
                }
            }
        }
        return result;
    }

    /**
     * Iterates the ids of all entries in the order of a tag's values; entries without a value come
     * first in ascending order, entries with equal values keep the order of their ids.
     * @param tag the tag
     * @param ascending the direction
     * @return the iterator over a snapshot of the ids
     */
    @SuppressWarnings( "unchecked" )
    public Iterator<K> createIdsIterator( SearchTag tag, boolean ascending ) {
        ensureLoaded();
        if( tag instanceof ApiSearchTag ) {
            return ( (ApiSearchTag<K>)tag ).createIterator( ascending, TagIndex.IteratorType.ID, null, null );
        }
        List<K> ids;
        Map<K, Object> values = new HashMap<>();
        synchronized( this ) {
            ids = new ArrayList<>( entries.keySet() );
            TagIndex<K> index = indexes.get( tag.getKey() );
            for( K id : ids ) {
                values.put( id, index != null ? index.getValue( id ) : entries.get( id ).get( tag.getKey() ) );
            }
        }
        Comparator<K> order = Comparator.comparing( values::get, Comparator.nullsFirst( ( a, b ) -> compareValues( tag, a, b ) ) );
        order = order.thenComparing( ( a, b ) -> compareValues( null, a, b ) );
        ids.sort( ascending ? order : order.reversed() );
        return ids.iterator();
    }

    /**
     * Iterates the distinct values of a tag: the tokens of a tokenized tag (for example the id
     * strings of an id tag), otherwise the values, each element of a collection on its own.
     * @param <V> the type of the values
     * @param tag the tag
     * @param ascending the direction
     * @return the iterator over a snapshot of the values
     */
    public <V> Iterator<V> createValuesIterator( SearchTag tag, boolean ascending ) {
        return createValuesIterator( tag, ascending, null, null );
    }

    /**
     * Iterates the distinct values of a tag in ascending order, see
     * {@link #createValuesIterator(SearchTag, boolean)}.
     * @param <V> the type of the values
     * @param tag the tag
     * @param startsWith only values whose string form starts so (without case), null for all
     * @param filter only values of the entries whose id it accepts, null for all
     * @return the iterator over a snapshot of the values
     */
    public <V> Iterator<V> createValuesIterator( SearchTag tag, Comparable<?> startsWith, Predicate<? super K> filter ) {
        return createValuesIterator( tag, true, startsWith, filter );
    }

    /**
     * Iterates the distinct values of a tag, see {@link #createValuesIterator(SearchTag, boolean)}.
     * @param <V> the type of the values
     * @param tag the tag
     * @param ascending the direction
     * @param startsWith only values whose string form starts so (without case), null for all
     * @param filter only values of the entries whose id it accepts, null for all
     * @return the iterator over a snapshot of the values
     */
    @SuppressWarnings( "unchecked" )
    public <V> Iterator<V> createValuesIterator( SearchTag tag, boolean ascending, Comparable<?> startsWith, Predicate<? super K> filter ) {
        ensureLoaded();
        if( tag instanceof ApiSearchTag ) {
            return ( (ApiSearchTag<K>)tag ).createIterator( ascending, TagIndex.IteratorType.VALUES, startsWith, filter );
        }
        synchronized( this ) {
            TagIndex<K> index = indexes.get( tag.getKey() );
            if( index == null ) {
                return Collections.emptyIterator();
            }
            return (Iterator<V>)index.createIterator( ascending, TagIndex.IteratorType.VALUES, startsWith, filter );
        }
    }

    /**
     * Iterates the distinct display values of a tag: the display names of map values, the string
     * form of other values; sorted without case.
     * @param tag the tag
     * @param beginsWith only display values that start so (without case)
     * @param usage only values of the entries whose id it accepts, null for all
     * @return the iterator over a snapshot of the display values
     */
    public Iterator<String> createDisplayValuesIterator( SearchTag tag, String beginsWith, Predicate<? super K> usage ) {
        Iterator<Object> values = createValuesIterator( tag, true, null, usage );
        Map<?, ?> map = isMap( tag ) ? mapDataOf( tag ) : Collections.emptyMap();
        String prefix = beginsWith == null ? "" : beginsWith.toLowerCase();
        Set<String> result = new TreeSet<>( String.CASE_INSENSITIVE_ORDER );
        while( values.hasNext() ) {
            String display = displayOf( map, values.next() );
            if( display != null && display.toLowerCase().startsWith( prefix ) ) {
                result.add( display );
            }
        }
        return result.iterator();
    }

    // ---- evaluation --------------------------------------------------------------------------

    /**
     * What a search looks up before it takes the lock of this index: the terms (a join reads the
     * other index), the expressions of token matchers, and the ids of joined entries that have the
     * text of a text search. So no search holds the lock of one index while it waits for another.
     */
    private static final class Evaluation {

        private final Map<SearchCondition, Object>                   terms    = new IdentityHashMap<>();

        private final Map<SearchCondition, SearchExpression>         expanded = new IdentityHashMap<>();

        private final Map<SearchCondition, Map<String, Set<String>>> joined   = new IdentityHashMap<>();
    }

    private Set<K> evaluate( SearchCommand command, SearchResultHolder<K> holder ) {
        ensureLoaded();
        Locale previous = ClientLocale.getThreadLocale();
        if( command.getLocale() != null ) {
            ClientLocale.setThreadLocale( command.getLocale() );
        }
        try {
            Evaluation evaluation = new Evaluation();
            prepare( command.getSearchExpression(), evaluation );
            synchronized( this ) {
                return evaluate( command.getSearchExpression(), holder, evaluation );
            }
        } finally {
            ClientLocale.setThreadLocale( previous );
        }
    }

    @SuppressWarnings( "unchecked" )
    private void prepare( SearchExpression expression, Evaluation evaluation ) {
        if( expression.getType() != SearchExpression.Type.Condition ) {
            for( SearchExpression part : (Collection<SearchExpression>)expression ) {
                prepare( part, evaluation );
            }
            return;
        }
        SearchCondition condition = (SearchCondition)expression;
        Object term = condition.getRightOperand();
        evaluation.terms.put( condition, term );
        String key = condition.getLeftOperand();
        List<TokenMatcher> matcherList = getTokenMatchers();
        TokenMatcher matcher = key == null || ownTag( key ) != null ? null : getTokenMatcher( key );
        if( matcher instanceof ConditionTokenMatcher ) {
            String value = term == null ? "" : term.toString();
            SearchExpression expansion = ( (ConditionTokenMatcher<?>)matcher ).createSearchExpression( value, condition.getOperator() != SearchTermOperator.StartsWith, true );
            evaluation.expanded.put( condition, expansion );
            prepare( expansion, evaluation );
            return;
        }
        if( key != null && !condition.isFromQueryString() ) {
            return;
        }
        for( TokenMatcher joinMatcher : matcherList ) {
            if( joinMatcher instanceof JoinTokenMatcher && joinMatcher.isSuggestedTag() ) {
                String joinTag = ( (JoinTokenMatcher<?>)joinMatcher ).getJoinTag();
                if( ( key == null || key.equals( joinTag ) ) && !evaluation.joined.getOrDefault( condition, Collections.emptyMap() ).containsKey( joinTag ) ) {
                    evaluation.joined.computeIfAbsent( condition, c -> new HashMap<>() ).put( joinTag, joinedIds( matcherList, joinTag, condition.getOperator(), term ) );
                }
            }
        }
    }

    @SuppressWarnings( "unchecked" )
    private Set<K> evaluate( SearchExpression expression, SearchResultHolder<K> holder, Evaluation evaluation ) {
        switch( expression.getType() ) {
            case And:
                Set<K> all = new HashSet<>( entries.keySet() );
                for( SearchExpression part : (Collection<SearchExpression>)expression ) {
                    if( all.isEmpty() ) {
                        break;
                    }
                    if( part.getType() == SearchExpression.Type.Subtract ) {
                        for( SearchExpression subtracted : (Collection<SearchExpression>)part ) {
                            all.removeAll( evaluate( subtracted, null, evaluation ) );
                        }
                    } else {
                        all.retainAll( evaluate( part, holder, evaluation ) );
                    }
                }
                return all;
            case Or:
                Set<K> any = new HashSet<>();
                for( SearchExpression part : (Collection<SearchExpression>)expression ) {
                    any.addAll( evaluate( part, holder, evaluation ) );
                }
                return any;
            case Subtract:
                Set<K> rest = new HashSet<>( entries.keySet() );
                for( SearchExpression subtracted : (Collection<SearchExpression>)expression ) {
                    rest.removeAll( evaluate( subtracted, null, evaluation ) );
                }
                return rest;
            default:
                return evaluateCondition( (SearchCondition)expression, holder, evaluation );
        }
    }

    @SuppressWarnings( "unchecked" )
    private Set<K> evaluateCondition( SearchCondition condition, SearchResultHolder<K> holder, Evaluation evaluation ) {
        SearchExpression expansion = evaluation.expanded.get( condition );
        if( expansion != null ) {
            return evaluate( expansion, holder, evaluation );
        }
        String key = condition.getLeftOperand();
        Object term = evaluation.terms.containsKey( condition ) ? evaluation.terms.get( condition ) : condition.getRightOperand();
        Set<K> result = new HashSet<>();
        Map<String, Set<String>> joined = evaluation.joined.getOrDefault( condition, Collections.emptyMap() );
        if( key == null ) {
            for( SearchTag tag : tags.values() ) {
                if( tag.getPriority() <= 0 || tag.getDataType() == SearchDataType.Date ) {
                    continue;
                }
                Set<K> hits;
                if( tag instanceof ApiSearchTag ) {
                    hits = apiSearch( (ApiSearchTag<K>)tag, condition, term, null );
                } else {
                    hits = new HashSet<>();
                    for( K id : indexes.get( tag.getKey() ).getIds() ) {
                        if( matchesValue( tag, condition.getOperator(), term, true, valueOf( tag.getKey(), id ), tokensOf( tag.getKey(), id ), true ) ) {
                            hits.add( id );
                        }
                    }
                }
                score( holder, hits, tag.getKey(), condition, term );
                result.addAll( hits );
            }
        } else {
            SearchTag tag = tags.get( key );
            if( tag instanceof ApiSearchTag ) {
                return apiSearch( (ApiSearchTag<K>)tag, condition, term, holder );
            }
            for( K id : entries.keySet() ) {
                if( matchesValue( tag, condition.getOperator(), term, condition.isFromQueryString(), valueOf( key, id ), tokensOf( key, id ), false ) ) {
                    result.add( id );
                }
            }
            score( holder, result, key, condition, term );
        }
        for( Map.Entry<String, Set<String>> entry : joined.entrySet() ) {
            Set<K> hits = entriesNaming( entry.getKey(), entry.getValue() );
            score( holder, hits, entry.getKey(), condition, term );
            result.addAll( hits );
        }
        return result;
    }

    private void score( SearchResultHolder<K> holder, Set<K> hits, String key, SearchCondition condition, Object term ) {
        if( holder != null ) {
            for( K id : hits ) {
                holder.add( id, condition.getOperator() == SearchTermOperator.Equals, key, String.valueOf( term ), condition );
            }
        }
    }

    /**
     * The ids (string form) of the entries of joined indexes that have a text in one of the tags
     * that suggested join matchers on a join tag join.
     */
    private static Set<String> joinedIds( List<TokenMatcher> matcherList, String joinTag, SearchTermOperator operator, Object term ) {
        if( ( operator != SearchTermOperator.Equals && operator != SearchTermOperator.StartsWith ) || term == null || term.toString().isEmpty() ) {
            return Collections.emptySet();
        }
        Map<IndexSearchEngine<?>, OrSearchExpression> byEngine = new IdentityHashMap<>();
        for( TokenMatcher matcher : matcherList ) {
            if( matcher instanceof JoinTokenMatcher && matcher.isSuggestedTag() && ( (JoinTokenMatcher<?>)matcher ).getJoinTag().equals( joinTag ) ) {
                JoinTokenMatcher<?> join = (JoinTokenMatcher<?>)matcher;
                byEngine.computeIfAbsent( join.getJoinedEngine(), e -> new OrSearchExpression() )
                        .add( new SearchCondition( join.getJoinedTag(), operator, term, true ) );
            }
        }
        Set<String> joinedIds = new HashSet<>();
        for( Map.Entry<IndexSearchEngine<?>, OrSearchExpression> entry : byEngine.entrySet() ) {
            for( Object id : entry.getKey().simpleSearch( new SearchCommand( entry.getValue() ) ) ) {
                joinedIds.add( String.valueOf( id ) );
            }
        }
        return joinedIds;
    }

    /**
     * The entries whose join tag holds one of the ids.
     */
    private Set<K> entriesNaming( String joinTag, Set<String> joinedIds ) {
        Set<K> result = new HashSet<>();
        if( joinedIds.isEmpty() ) {
            return result;
        }
        for( K id : entries.keySet() ) {
            Object value = valueOf( joinTag, id );
            for( Object element : value instanceof Collection ? (Collection<?>)value : Collections.singletonList( value ) ) {
                if( element != null && joinedIds.contains( element.toString() ) ) {
                    result.add( id );
                }
            }
        }
        return result;
    }

    private synchronized SearchTag ownTag( String key ) {
        return tags.get( key );
    }

    private Set<K> apiSearch( ApiSearchTag<K> tag, SearchCondition condition, Object term, SearchResultHolder<K> holder ) {
        SearchResultHolder<K> hits = new SearchResultHolder<>( this );
        String key = condition.getLeftOperand();
        switch( condition.getOperator() ) {
            case IN:
                for( Object element : asList( term ) ) {
                    if( element != null ) {
                        tag.search( new SearchCondition( key, SearchTermOperator.Equals, element, condition.isFromQueryString() ), hits, element.toString() );
                    }
                }
                break;
            case BETWEEN:
                List<Object> bounds = asList( term );
                if( bounds.size() >= 2 ) {
                    SearchResultHolder<K> upper = new SearchResultHolder<>( this );
                    Object low = bounds.get( 0 );
                    Object high = bounds.get( bounds.size() - 1 );
                    tag.search( new SearchCondition( key, SearchTermOperator.GE, low, condition.isFromQueryString() ), hits, String.valueOf( low ) );
                    tag.search( new SearchCondition( key, SearchTermOperator.LE, high, condition.isFromQueryString() ), upper, String.valueOf( high ) );
                    hits.retainAll( upper );
                }
                break;
            default:
                boolean empty = term == null || ( condition.getOperator() == SearchTermOperator.StartsWith && term.toString().isEmpty() );
                if( !empty ) {
                    tag.search( condition, hits, term.toString() );
                    break;
                }
                Set<K> withValue = idsWithValue( tag );
                boolean wantValue = condition.getOperator() != SearchTermOperator.Equals;
                Set<K> result = new HashSet<>( entries.keySet() );
                result.removeIf( id -> withValue.contains( id ) != wantValue );
                return result;
        }
        if( holder != null ) {
            holder.addAll( hits );
        }
        return new HashSet<>( hits.getIds() );
    }

    /**
     * @param tag a tag, null for all entries
     * @return the ids of the entries that have a value of the tag
     */
    @SuppressWarnings( "unchecked" )
    synchronized Set<K> idsWithValue( SearchTag tag ) {
        if( tag == null ) {
            return new HashSet<>( entries.keySet() );
        }
        if( tag instanceof ApiSearchTag ) {
            Set<K> ids = new HashSet<>();
            ( (ApiSearchTag<K>)tag ).createIterator( true, TagIndex.IteratorType.ID, null, null ).forEachRemaining( id -> ids.add( (K)id ) );
            return ids;
        }
        TagIndex<K> index = indexes.get( tag.getKey() );
        return index == null ? new HashSet<>() : new HashSet<>( index.getIds() );
    }

    /**
     * Whether a value fulfils a condition on a tag, see {@link ApiSearchTag#search}.
     */
    boolean matches( SearchTag tag, SearchCondition condition, Object value ) {
        return matchesValue( tag, condition.getOperator(), condition.getRightOperand(), condition.isFromQueryString(), value, null,
                             condition.getLeftOperand() == null );
    }

    private Object valueOf( String key, K id ) {
        TagIndex<K> index = indexes.get( key );
        if( index != null ) {
            return index.getValue( id );
        }
        Map<String, Object> values = entries.get( id );
        return values == null ? null : values.get( key );
    }

    private Collection<String> tokensOf( String key, K id ) {
        TagIndex<K> index = indexes.get( key );
        return index == null ? null : index.getTokens( id );
    }

    // ---- comparison of values ----------------------------------------------------------------

    private static boolean matchesValue( SearchTag tag, SearchTermOperator operator, Object term, boolean fromQuery, Object value,
                                         Collection<String> tokens, boolean freeText ) {
        boolean has = TagIndex.hasValue( value );
        switch( operator ) {
            case Equals:
                return term == null ? !has : has && equalsAny( tag, value, term, fromQuery, freeText );
            case Unequals:
                return term == null ? has : !has || !equalsAny( tag, value, term, fromQuery, freeText );
            case StartsWith:
                String prefix = term == null ? "" : term.toString();
                return prefix.isEmpty() ? has : has && startsWith( tag, value, tokens, prefix, freeText );
            case IN:
                for( Object element : asList( term ) ) {
                    if( element == null ? !has : has && equalsAny( tag, value, element, false, false ) ) {
                        return true;
                    }
                }
                return false;
            case BETWEEN:
                List<Object> bounds = asList( term );
                if( !has || bounds.size() < 2 ) {
                    return false;
                }
                Object low = bounds.get( 0 );
                Object high = bounds.get( bounds.size() - 1 );
                return anyElement( value, element -> compareValues( tag, element, low ) >= 0 && compareValues( tag, element, high ) <= 0 );
            default:
                if( !has || term == null ) {
                    return false;
                }
                return anyElement( value, element -> {
                    int cmp = compareValues( tag, element, term );
                    switch( operator ) {
                        case GT:
                            return cmp > 0;
                        case GE:
                            return cmp >= 0;
                        case LT:
                            return cmp < 0;
                        default:
                            return cmp <= 0;
                    }
                } );
        }
    }

    private static boolean equalsAny( SearchTag tag, Object value, Object term, boolean fromQuery, boolean freeText ) {
        if( fromQuery && tag != null && tag.getDataType() == SearchDataType.String ) {
            return tag.isPhraseContainsIn( TextSearchTokenizer.normalize( term ), value );
        }
        if( isDate( tag ) ) {
            return anyElement( value, element -> dateEquals( element, term ) );
        }
        if( isMap( tag ) && fromQuery ) {
            Map<?, ?> map = mapDataOf( tag );
            return anyElement( value, element -> ( !freeText && valueEquals( tag, element, term ) )
                                                 || String.valueOf( term ).equalsIgnoreCase( mapDisplay( map, element ) ) );
        }
        return anyElement( value, element -> valueEquals( tag, element, term ) );
    }

    private static boolean startsWith( SearchTag tag, Object value, Collection<String> tokens, String prefix, boolean freeText ) {
        if( freeText && tag != null && tag.getDataType() == SearchDataType.ID ) {
            // a word of a free text finds an id only as a whole
            return anyElement( value, element -> valueEquals( tag, element, prefix ) );
        }
        String lowerPrefix = prefix.toLowerCase();
        if( isMap( tag ) ) {
            Map<?, ?> map = mapDataOf( tag );
            return anyElement( value, element -> {
                String display = mapDisplay( map, element );
                return ( display != null && display.toLowerCase().startsWith( lowerPrefix ) )
                       || ( !freeText && String.valueOf( element ).toLowerCase().startsWith( lowerPrefix ) );
            } );
        }
        if( tokens != null ) {
            Collection<String> words = Collections.singletonList( prefix );
            if( tag.getDataType() == SearchDataType.String ) {
                SearchTokenizer tokenizer = tag.getTokenizer() != null ? tag.getTokenizer() : TextSearchTokenizer.DEFAULT;
                Collection<String> termWords = tokenizer.tokens( prefix, SearchTokenizer.TYPE_SEARCH );
                words = termWords.isEmpty() ? words : termWords;
            }
            boolean all = true;
            for( String word : words ) {
                String lowerWord = word.toLowerCase();
                all &= tokens.stream().anyMatch( token -> token.toLowerCase().startsWith( lowerWord ) );
            }
            if( all ) {
                return true;
            }
        }
        boolean caseSensitive = tag != null && tag.isCaseSensitive();
        return anyElement( value, element -> caseSensitive ? String.valueOf( element ).startsWith( prefix )
                                                           : String.valueOf( element ).toLowerCase().startsWith( lowerPrefix ) );
    }

    private static boolean valueEquals( SearchTag tag, Object a, Object b ) {
        if( a instanceof Number || b instanceof Number ) {
            BigDecimal x = toNumber( a );
            BigDecimal y = toNumber( b );
            if( x != null && y != null ) {
                return x.compareTo( y ) == 0;
            }
        }
        String sa = String.valueOf( a );
        String sb = String.valueOf( b );
        return tag != null && tag.isCaseSensitive() ? sa.equals( sb ) : sa.equalsIgnoreCase( sb );
    }

    private static boolean dateEquals( Object value, Object term ) {
        Long time = TextSearchCommandBuilder.toMillis( value );
        Long start = TextSearchCommandBuilder.toMillis( term );
        if( time == null || start == null ) {
            return valueEquals( null, value, term );
        }
        if( TextSearchCommandBuilder.isDayTerm( term ) ) {
            long end = LocalDate.parse( term.toString().trim() ).plusDays( 1 ).atStartOfDay( ZoneId.systemDefault() ).toInstant().toEpochMilli();
            return time.longValue() >= start.longValue() && time.longValue() < end;
        }
        return time.longValue() == start.longValue();
    }

    /**
     * Compares two values: as points in time on date tags, as numbers when both are numbers, as
     * comparable values of one class, otherwise by their string form (without case unless the tag
     * is case sensitive).
     * @param tag the tag, null for none
     * @param a a value
     * @param b another value
     * @return the order
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    static int compareValues( SearchTag tag, Object a, Object b ) {
        if( a == null || b == null ) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if( isDate( tag ) || a instanceof java.util.Date ) {
            Long x = TextSearchCommandBuilder.toMillis( a );
            Long y = TextSearchCommandBuilder.toMillis( b );
            if( x != null && y != null ) {
                return x.compareTo( y );
            }
        }
        BigDecimal x = toNumber( a );
        BigDecimal y = toNumber( b );
        if( x != null && y != null ) {
            return x.compareTo( y );
        }
        if( a.getClass() == b.getClass() && a instanceof Comparable && !( a instanceof String ) ) {
            return ( (Comparable)a ).compareTo( b );
        }
        String sa = a.toString();
        String sb = b.toString();
        return tag != null && tag.isCaseSensitive() ? sa.compareTo( sb ) : sa.compareToIgnoreCase( sb );
    }

    private static BigDecimal toNumber( Object value ) {
        if( value instanceof Number ) {
            return new BigDecimal( value.toString() );
        }
        if( value instanceof String && NUMBER.matcher( (String)value ).matches() ) {
            return new BigDecimal( (String)value );
        }
        return null;
    }

    private static boolean anyElement( Object value, Predicate<Object> test ) {
        if( value instanceof Collection ) {
            for( Object element : (Collection<?>)value ) {
                if( element != null && test.test( element ) ) {
                    return true;
                }
            }
            return false;
        }
        return value != null && test.test( value );
    }

    private static List<Object> asList( Object term ) {
        if( term instanceof Collection ) {
            return new ArrayList<>( (Collection<?>)term );
        }
        if( term instanceof Object[] ) {
            return Arrays.asList( (Object[])term );
        }
        return term == null ? Collections.emptyList() : Collections.singletonList( term );
    }

    private static boolean isDate( SearchTag tag ) {
        return tag != null && tag.getDataType() == SearchDataType.Date;
    }

    private static boolean isMap( SearchTag tag ) {
        return tag != null && ( tag.getDataType() == SearchDataType.IntegerMap || tag.getDataType() == SearchDataType.StringMap );
    }

    private static Map<?, ?> mapDataOf( SearchTag tag ) {
        Map<?, ?> map = tag.getMapData();
        return map == null ? Collections.emptyMap() : map;
    }

    /**
     * The display name of a map value (also when the map keys are the string form of the value),
     * otherwise the string form of the value.
     */
    private static String displayOf( Map<?, ?> map, Object value ) {
        String display = mapDisplay( map, value );
        return display != null ? display : value == null ? null : value.toString();
    }

    /**
     * The display name of a map value, null if the map has none for it.
     */
    private static String mapDisplay( Map<?, ?> map, Object value ) {
        if( value == null || map.isEmpty() ) {
            return null;
        }
        Object display = map.get( value );
        if( display == null ) {
            for( Map.Entry<?, ?> entry : map.entrySet() ) {
                if( entry.getKey() != null && entry.getKey().toString().equals( value.toString() ) ) {
                    display = entry.getValue();
                    break;
                }
            }
        }
        return display == null ? null : display.toString();
    }

    private static String displayNameOf( TokenMatcher matcher ) {
        try {
            return matcher.getDisplayName();
        } catch( RuntimeException e ) {
            return matcher.getTag();
        }
    }

    private static String quote( String value ) {
        return '"' + value.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) + '"';
    }

    /**
     * Reads the entries the cache reports changed.
     */
    private final class CacheListener implements SearchDataCache.Listener<K> {

        @Override
        public void changed( K key ) {
            if( loadPending ) {
                return;
            }
            SearchDataCache<K> cache;
            synchronized( IndexSearchEngine.this ) {
                cache = dataCache;
            }
            Map<String, ?> values = cache == null ? null : cache.get( key );
            if( values == null ) {
                remove( key );
            } else {
                put( key, values );
            }
        }

        @Override
        public void removed( K key ) {
            remove( key );
        }

        @Override
        public void reloaded() {
            if( !loadPending ) {
                load();
            }
        }
    }
}
