package nl.peldevel.servicetoolapp.util.storage.data;

/**
 * Holder class for devices configuration file
 */
public class DevicesConfiguration extends ConfigItem {}
