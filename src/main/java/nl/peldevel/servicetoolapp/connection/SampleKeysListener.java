/*
 * Callback that is handed a set of sample key strings when those keys change.
 */
package nl.peldevel.servicetoolapp.connection;

import java.util.Set;

public interface SampleKeysListener {

    void onSampleKeysChanged(Set<String> list);

}
