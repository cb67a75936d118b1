/*
 * Contract for components that can reload their state on request.
 */
package nl.peldevel.servicetoolapp.util.configuration;

public interface Reloadable {
    public void reload();
}
