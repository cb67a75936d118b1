/*
 * Abstract base that only declares InstallState, the install progress values the firmware model
 * types use.
 */
package nl.peldevel.servicetoolapp.util.firmware.model;

public abstract class Installation {

    public enum InstallState {
        NOT_INSTALLED,
        DOWNLOADING,
        INSTALLING,
        INSTALLED
    }
}
