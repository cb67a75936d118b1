/*
 * Contract shared by list rows: a label, a view type, and whether the row is clickable.
 */
package nl.peldevel.servicetoolapp.ui.content;

import java.io.Serializable;

public interface PackageListItem extends Serializable
{
	public String getLabel();
	public int getType();
	public boolean isEnabled();
}
