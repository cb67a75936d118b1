/*
 * Contract for a view that shows an environment state, toggles enabled, loading and visibility,
 * shows or hides error and warning dialogs, and clears itself.
 */
package nl.peldevel.servicetoolapp.content.network;

import nl.peldevel.servicetoolapp.access.events.ServiceSettings;

public interface ViewContract {
    void showState(ServiceSettings.Environment state);

    void setEnabled(boolean enabled);

    void showError(String title, String message, String detail);

    void showWarning(String title, String message, String detail);

    void hideDialog();

    void clearView();

    void setLoading(boolean loading);

    void setVisible(boolean visible);
}
