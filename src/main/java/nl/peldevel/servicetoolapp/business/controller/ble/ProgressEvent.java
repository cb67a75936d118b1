/*
 * Steps of BLE connection setup that are reported to progress listeners, each paired with a
 * language code string returned by getLanguageCode.
 */
package nl.peldevel.servicetoolapp.business.controller.ble;

public enum ProgressEvent {
    INITIALIZING("11540"),
    UNLOCKING("11541"),
    BONDING_REQUIRED("11542"),
    BONDING_FAILED("11543"),
    BONDED("11544"),
    ERROR("11545"),
    DONE("");

    private final String languageCode;

    ProgressEvent(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }
}
