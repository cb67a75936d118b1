package nl.peldevel.servicetoolapp.util.storage.data;

/**
 * Holder class for brand devices configuration file
 */
public class BrandDevicesConfiguration extends ConfigItem {}
