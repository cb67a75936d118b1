/*
 * Callback run when the brand devices configuration changes; UpdateChecker stores the time.
 */
package nl.peldevel.servicetoolapp.business.content;

public interface BrandDevicesUpdateListener {
    void brandDevicesConfigurationUpdated();
}
