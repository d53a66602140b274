package srv.automatic;

import java.util.HashMap;

/**
 * A map from strings to int values, -1 for a string that has no value.
 */
public class StringIntHashMap
{
    private final HashMap<String, Integer> map = new HashMap<>();

    /**
     * Sets the value of a string.
     * @param key the string
     * @param value the value
     */
    public void put( String key, int value )
    {
        map.put( key, value );
    }

    /**
     * Returns the value of a string.
     * @param key the string
     * @return the value, -1 if the string has none
     */
    public int get( String key )
    {
        Integer value = map.get( key );
        return value == null ? -1 : value;
    }
}
