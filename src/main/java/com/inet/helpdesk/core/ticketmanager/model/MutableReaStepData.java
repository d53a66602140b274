package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class MutableReaStepData
{

  /**
   * Keys are widened to Object so fields of different value types share one map. Type agreement
   * comes only from the generic signatures of put and get.
   */
  private Map<ReaStepField<Object>, Object> map = new HashMap<>();

  /**
   * Put a value for the given field into the ReaStepData. This method will only put the value into the map, if it is a
   * valid value. If you are not sure that the value is valid, use
   * {@link #putValidOrDefaultValue(ReaStepField, Object)} instead.
   *
   * @param field for which the value needs to be put in.
   * @param value that needs to be put in.
   * @throws IllegalArgumentException if the value is invalid for this field.
   */
  public <VALUE> void put( ReaStepField<VALUE> field, VALUE value) {
    // Validation runs before the map is touched, so an invalid value throws and leaves this data
    // unchanged.
    field.validate( value);
    map.put( (ReaStepField<Object>)field, value);
  }

  /**
   * Put a value for the given field into the ReaStepData. If you are not sure that the given value is valid for this
   * field, use this method. It will put in the given value if it is valid, the default value gotten by
   * {@link ReaStepField#getDefaultValue()} if the given value is invalid or null if no default value is configured for
   * this field. If you are sure that the value you want to put in is valid, you can also use {@link #put} instead.
   *
   * @param field for which the value needs to be put in.
   * @param value that needs to be put in.
   */
  public <VALUE> void putValidOrDefaultValue( ReaStepField<VALUE> field, VALUE value) {
    // The result may be null when the value is invalid and there is no default. The null is still
    // stored, so containsField reports true afterwards.
    value = field.getValidOrDefaultValue( value, null);
    map.put( (ReaStepField<Object>)field, value);
  }

  /**
   * Puts all key-value pairs of the given other ReaStepData into this one. The actual values will not be copied.
   * However, if you want to keep both ReaStepData and separate the values between them (to avoid side effects), you
   * need to {@link #copy} the given ReaStepData.
   *
   * @param otherData the values of which shall be put into this one.
   */
  public void putAll( MutableReaStepData otherData) {
    // Each value goes through put and is validated again. If one fails, the fields copied before
    // it stay in this data. Iteration uses a snapshot of the key set, so passing this object as
    // its own argument does not fail.
    otherData.getIncludedFields().forEach( field -> this.put( field, otherData.get( field)));
  }

  /**
   * Gets the value for the given field from this ReaStepData
   *
   * @param field for which it shall be returned
   * @return the value of the given for this field or null if there is no such value
   */
  public <VALUE> VALUE get( ReaStepField<VALUE> field) {
    // This returns null both for an absent field and for a stored null. Use containsField to tell
    // the two apart.
    return (VALUE)map.get( field);
  }

  /**
   * Gets the value for the given field from this ReaStepData
   *
   * @param field for which it shall be returned
   * @return the value of the given for this field or a default value if there is no such value
   * @see ReaStepField#getDefaultValue()
   */
  public <VALUE> VALUE getOrDefault( ReaStepField<VALUE> field) {
    // The default is used only when the field is absent. A stored null is returned as null. The
    // default is also computed on every call, even when the field is present.
    return (VALUE)map.getOrDefault( field, field.getDefaultValue());
  }

  public void remove( ReaStepField<?> field) {
    map.remove( field);
  }

  /**
   * Checks whether this ReaStepData contains a value for the given other field.
   */
  public boolean containsField( ReaStepField<?> field) {
    return map.containsKey( field);
  }

  /**
   * Gets the ReaStepFields for which values exist in this ReaStepData
   *
   * @return a {@link Set} of contained ReaStepFields
   */
  public Set<ReaStepField<Object>> getIncludedFields() {
    // This returns a snapshot, so callers may put or remove fields while iterating it.
    return new HashSet<>( map.keySet());
  }

  /**
   * Checks whether this is an empty ReaStepData
   */
  public boolean isEmpty() {
    return map.isEmpty();
  }

  @Nonnull
  public MutableReaStepData copy() {
    var copy = new MutableReaStepData();
    for( var entry : map.entrySet()) {
      var field = entry.getKey();
      // Keys are shared. Each field's copyValue decides how deep its value is copied.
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
    MutableReaStepData other = (MutableReaStepData)obj;
    if( map == null) {
      if( other.map != null)
        return false;
    } else if( !map.equals( other.map))
      return false;
    return true;
  }

  /**
   * The value goes through put, so an invalid value throws IllegalArgumentException.
   */
  public static <VALUE> MutableReaStepData ofSingle( ReaStepField<VALUE> field, VALUE value) {
    var data = new MutableReaStepData();
    data.put( field, value);
    return data;
  }
}
