package nl.peldevel.servicetoolapp.appmode;

/**
 * Called after the new mode has been saved to preferences.
 */
public interface ModeListener {

    /**
     * Listeners will be notified when the app mode has changed.
     *
     * @param mode the new mode.
     */
    void onModeChanged(AppModeManager.Mode mode);

}
