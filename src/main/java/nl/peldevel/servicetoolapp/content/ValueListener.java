/*
 * Callbacks for parameter loading: start and finish, the loaded list, single parameter changes,
 * and changes to min and max bounds.
 */
package nl.peldevel.servicetoolapp.content;

import java.util.List;

import nl.peldevel.servicetoolapp.util.firmware.model.LocalizedValue;

public interface ValueListener {

    void onLoadStarted();
    void onParametersLoaded(List<LocalizedValue> parameters);
    void onParameterChanged(LocalizedValue parameter);
    void onLoadFinished();
    void onMinChanged(double min);
    void onMaxChanged(double max);
}
