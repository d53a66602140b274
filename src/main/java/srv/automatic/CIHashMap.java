package srv.automatic;

import java.util.HashMap;
import java.util.Locale;

/**
 * A map from strings to int arrays whose keys are compared without case: "Mail" and "mail" are the
 * same key.
 */
public class CIHashMap
{
    private final HashMap<String, int[]> map = new HashMap<>();

    /**
     * Sets the value of a key.
     * @param key the key
     * @param value the value
     */
    public void put( String key, int[] value )
    {
        map.put( key.toLowerCase( Locale.ROOT ), value );
    }

    /**
     * Returns the value of a key.
     * @param key the key, in any case
     * @return the value, null if the key has none
     */
    public int[] get( String key )
    {
        return map.get( key.toLowerCase( Locale.ROOT ) );
    }
}
