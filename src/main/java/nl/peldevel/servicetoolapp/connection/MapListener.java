package nl.peldevel.servicetoolapp.connection;

import java.util.Map;

/**
 * Single abstract method, so a lambda or method reference can implement it.
 */
public interface MapListener {

    /**
     * @param map map with values
     */
    void onMapChanged(Map<String, Object> map);

}
