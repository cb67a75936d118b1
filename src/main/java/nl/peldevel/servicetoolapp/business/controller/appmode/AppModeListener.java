/*
 * Callback that AppModeController.informListeners calls with each newly set ApplicationMode.
 */
package nl.peldevel.servicetoolapp.business.controller.appmode;

public interface AppModeListener {

    void newApplicationMode(final AppModeController.ApplicationMode mode);

}
