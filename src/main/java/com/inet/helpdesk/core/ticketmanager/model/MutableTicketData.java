package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.cache.MemorySize;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.http.servlet.ClientLocale;
import com.inet.usersandgroups.api.FieldValidationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Mutable field-to-value map for a ticket. It reports its size through MemorySize.
 */
public class MutableTicketData implements MemorySize
{

  private Map<TicketField<Object>, Object> map = new HashMap<>();

  /**
   * Put a value for the given field into the TicketData. This method will only put the value into the map, if it is a
   * valid value. If you are not sure that the value is valid, use
   * {@link #putValidOrDefaultValue(TicketField, Object)} instead.
   *
   * @param field for which the value needs to be put in.
   * @param value that needs to be put in.
   * @throws FieldValidationException if the value is invalid for this field.
   */
  public <VALUE> void put( TicketField<VALUE> field, VALUE value) {
    try {
      field.validate( value);
    } catch( FieldValidationException ex) {
      // The message is prefixed with the field label in the current thread's client locale, giving
      // "<label>: <original message>". The original exception is kept as the cause.
      throw new FieldValidationException(
          field.getLabel( ClientLocale.getThreadLocale()) + ": " + ex.getMessage(), ex);
    }
    map.put( (TicketField<Object>)field, value);
  }

  /**
   * Put a value for the given field into the TicketData. If you are not sure that the given value is valid for this
   * field, use this method. It will put in the given value if it is valid, the default value gotten by
   * {@link TicketField#getDefaultValue()} if the given value is invalid or null if no default value is configured for
   * this field. If you are sure that the value you want to put in is valid, you can also use {@link #put} instead.
   *
   * @param field for which the value needs to be put in.
   * @param value that needs to be put in.
   */
  public <VALUE> void putValidOrDefaultValue( TicketField<VALUE> field, VALUE value) {
    // The result may be null when there is no valid value and no default. It is still stored as an
    // entry.
    value = field.getValidOrDefaultValue( value, null);
    map.put( (TicketField<Object>)field, value);
  }

  /**
   * Gets the value for the given field from this TicketData
   *
   * @param field for which it shall be returned
   * @return the value of the given for this field or null if there is no such value
   */
  public <VALUE> VALUE get( TicketField<VALUE> field) {
    return (VALUE)map.get( field);
  }

  /**
   * Gets the value for the given field from this TicketData
   *
   * @param field for which it shall be returned
   * @return the value of the given for this field or a default value if there is no such value
   * @see TicketField#getDefaultValue()
   */
  public <VALUE> VALUE getOrDefault( TicketField<VALUE> field) {
    // The default applies only to absent fields. A stored null is returned as null.
    return (VALUE)map.getOrDefault( field, field.getDefaultValue());
  }

  public void remove( TicketField<?> field) {
    map.remove( field);
  }

  /**
   * Checks whether this TicketData contains a value for the given other field.
   */
  public boolean containsKey( TicketField<?> field) {
    // This is true even when the stored value is null. Use hasValue to require a non-null value.
    return map.containsKey( field);
  }

  /**
   * Checks whether this TicketData contains a <b>not null</b> value for the given other field.
   */
  public boolean hasValue( TicketField<?> field) {
    return map.get( field) != null;
  }

  /**
   * Gets the TicketFields for which values exist in this TicketData
   *
   * @return a {@link Set} of contained TicketFields
   */
  public Set<TicketField<Object>> getIncludedFields() {
    // This returns a snapshot, so callers may change this data while iterating it.
    return new HashSet<>( map.keySet());
  }

  /**
   * Checks whether this is an empty TicketData
   */
  public boolean isEmpty() {
    return map.isEmpty();
  }

  public MutableTicketData copy() {
    MutableTicketData copy = new MutableTicketData();
    for( var entry : map.entrySet()) {
      var field = entry.getKey();
      copy.map.put( field, field.copyValue( entry.getValue()));
    }
    return copy;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((map == null) ? 0 : map.hashCode());
    return result;
  }

  @Override
  public boolean equals( Object obj) {
    if( this == obj)
      return true;
    if( obj == null)
      return false;
    if( getClass() != obj.getClass())
      return false;
    MutableTicketData other = (MutableTicketData)obj;
    if( map == null) {
      if( other.map != null)
        return false;
    } else if( !map.equals( other.map))
      return false;
    return true;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append( "TicketData:[");
    sb.append( map.toString()).append( "]");
    return sb.toString();
  }

  /**
   * Puts all key/value pairs of the given ticketData into this collection.
   *
   * @param ticketData containing the key value pairs to be copied.
   */
  public void putAll( MutableTicketData ticketData) {
    // Unlike put, this copies entries without validation and without copying values, so both
    // objects then share the same value instances. Entries from ticketData replace existing ones
    // for the same field.
    map.putAll( ticketData.map);
  }

  public long getSizeInMemory() {
    // A fixed 16 is added on top of the map's estimated size to account for this wrapper object.
    return 16 + MemorySize.getSizeOfMap( map);
  }

  /**
   * Check on all TicketData-Fields whether the value is valid for the respective field.
   */
  public void validateAllForValidValue() {
    // The check order follows HashSet iteration and is unspecified. If one check throws, the
    // remaining fields are not checked.
    for( TicketField<Object> f : getIncludedFields()) {
      Object object = map.get( f);
      f.validateIsValidValue( object);
    }
  }

  /**
   * The value goes through put, so an invalid value throws FieldValidationException.
   */
  public static <VALUE> MutableTicketData ofSingle( TicketField<VALUE> field, VALUE value) {
    var data = new MutableTicketData();
    data.put( field, value);
    return data;
  }
}
