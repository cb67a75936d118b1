/*
 * Callback invoked whenever the set of checked packages may have changed.
 */
package nl.peldevel.servicetoolapp.ui.content;

public interface SelectedPackagesUpdatedListener 
{
	public void selectedPackagesUpdated();
}
