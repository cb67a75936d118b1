/*
 * Callback that is handed a set of parameter key strings when those keys change.
 */
package nl.peldevel.servicetoolapp.connection;

import java.util.Set;

public interface ParameterKeysListener {

    void onParameterKeysChanged(Set<String> set);

}
