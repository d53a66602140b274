/*
 * Defines the user field that holds a set of allowed action IDs, defaulting to an empty set. Its
 * search tag offers a string map of action ID text to display value, built fresh from the action
 * manager on each request. getValidOrDefaultValue turns null into an empty set and drops IDs the
 * action manager does not return before the base class handles the value. validate rejects null,
 * and copyValue returns an independent HashSet.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.CollectionSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A definition of fields for server side.
 *
 *
 */
public class FieldAllowedActions extends HDUserField<Set<Integer>> {

  /**
   * The field type key.
   */
  public static final String KEY = "allowedactions";

  /**
   * Create a definition of a field for server side.
   */
  public FieldAllowedActions() {
    // The default is the shared immutable empty set, so a stored default cannot be changed in
    // place.
    super( createSearchTag(), Collections.emptySet() );
  }

  private static SearchTag createSearchTag() {
    // The collection tokenizer indexes the set's elements, and the display name is looked up
    // lazily through the supplier each time it is needed.
    return new SearchTag( KEY, SearchDataType.StringMap, false, new CollectionSearchTokenizer(), -10, () -> HDFieldDisplayNameProvider.getStaticDisplayNameForUserField( KEY ),
                          true ) //
                                                                                                                                           {

                                                                                                                                             /**
                                                                                                                                              * {@inheritDoc}
                                                                                                                                              */
                                                                                                                                             @Override
                                                                                                                                             public Map<? extends Comparable<?>, String> getMapData() {
                                                                                                                                               // Delegates to the static builder, so the map
                                                                                                                                               // reflects the actions known at the moment of the
                                                                                                                                               // call.
                                                                                                                                               return getAllowedActionsDisplayNameMap();
                                                                                                                                             }
                                                                                                                                           };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<Integer> getValidOrDefaultValue( Set<Integer> value, GUID entryID ) {
    // Null becomes an empty set directly, without calling the base class.
    if( value == null ) {
      return Collections.emptySet();
    }

    // An empty set skips the action lookup, since there is nothing to filter.
    if( !value.isEmpty() ) {
      List<Integer> validActionIDs = ActionManager.getInstance().getAll( true ).stream()
                                                  .map( FieldVO::getId )
                                                  .collect( Collectors.toList() );
      // retainAll changes the caller's set in place, so the set must be modifiable; e.g. {1, 5, 9}
      // with known actions 1 and 9 becomes {1, 9}.
      value.retainAll( validActionIDs );
    }
    return super.getValidOrDefaultValue( value, entryID );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( Set<Integer> value ) {
    // The base check runs first, then null is rejected.
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<Integer> copyValue( Set<Integer> value ) {
    if( value == null ) {
      return null;
    }
    // A new HashSet keeps later edits, such as the in-place filtering above, from reaching the
    // original.
    return new HashSet<>( value );
  }

  /**
   * Keys are action IDs as strings, e.g. ID 7 becomes "7"; if two actions shared an ID, the later
   * one's display value would win.
   */
  public static Map<String, String> getAllowedActionsDisplayNameMap() {
    List<ActionVO> all = ActionManager.getInstance().getAll( true  );
    Map<String, String> map = new HashMap<>();
    for( ActionVO actionVO : all ) {
      map.put( String.valueOf( actionVO.getId() ), actionVO.getDisplayValue() );
    }
    return map;
  }

}
