/*
 * Callback a package item uses to report that its checkbox changed.
 */
package nl.peldevel.servicetoolapp.ui.content;

public interface PackageListCheckedListener 
{
	public void packageListChecked();
}
