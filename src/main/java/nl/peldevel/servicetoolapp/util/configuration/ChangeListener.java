/*
 * Callback fired when the selected configuration entry changes or clears.
 */
package nl.peldevel.servicetoolapp.util.configuration;

public interface ChangeListener {

    public void onChanged();
}
