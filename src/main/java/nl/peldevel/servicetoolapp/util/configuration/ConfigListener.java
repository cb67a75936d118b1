/*
 * Callback that receives the whole map of parsed configuration entries.
 */
package nl.peldevel.servicetoolapp.util.configuration;

import java.util.Map;

public interface ConfigListener {

    public void onConfigsChanged(Map<String, Object> content);
}
