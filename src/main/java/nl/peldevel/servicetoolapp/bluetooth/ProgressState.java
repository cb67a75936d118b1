/*
 * Steps of a Bluetooth connection, bonding and unlock attempt as sent to progress listeners, each
 * with a fixed string code returned by getCode.
 */
package nl.peldevel.servicetoolapp.bluetooth;

public enum ProgressState {

    INITIALIZING("11540"),
    UNLOCKING("11541"),
    BONDING_REQUIRED("11542"),
    BONDING_FAILED("11543"),
    BONDED("11544"),
    ERROR("11545"),
    DONE("");

    private final String code;

    ProgressState(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
