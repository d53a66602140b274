/*
 * Defines the user field that stores a location ID as an Integer, defaulting to 0. Its search tag
 * is an integer map filled on each request with location display names from LocationDataAccess.
 * validate rejects null and negative IDs, and setDefaultValue runs the same checks before storing
 * a new default.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.helpdesk.shared.communication.LocationDataAccess;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A definition of fields for server side.
 *
 *
 */
public class FieldLocationID extends HDUserField<Integer> {

  /**
   * The field type key.
   */
  public static final String KEY = "location";

  /**
   * Create a definition of a field for server side.
   */
  public FieldLocationID() {
    // The default 0 passes validate, since only negatives are rejected.
    super(createSearchTag(), 0);
  }

  @Override
  public void setDefaultValue( @Nonnull Integer value ) {
    // Validating first means an invalid default such as -1 or null throws before anything is
    // stored.
    validate( value );
    super.setDefaultValue( value );
  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, SearchDataType.IntegerMap, false, 900,
                         () -> HDFieldDisplayNameProvider.getStaticDisplayNameForUserField(KEY)) {
      /**
       * {@inheritDoc}
       */
      @Override
      public Map<Integer, String> getMapData() {
        // The data access is looked up on every call, so the map always comes from the currently
        // registered instance.
        LocationDataAccess locationDataAccess = ServerPluginManager.getInstance().getSingleInstance(LocationDataAccess.class);
        try {
          return locationDataAccess.getAllDisplayNames(false);
        } catch (IOException e) {
          // A read failure yields an empty map, so callers see no location names rather than an
          // exception.
          return new HashMap<>();
        }
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate(Integer value) {
    super.validate(value);
    BasicFieldValidation.throwIfNull(value);
    // intValue is safe here because null was rejected on the line above; e.g. -3 fails, while 0
    // and 12 pass.
    BasicFieldValidation.throwIfNegative(value.intValue());
  }
}
