/*
 * A header row that carries only a label and reports type 0, so the adapter draws it with the
 * section layout. Equality and hashing depend on the label alone. A section never equals a package
 * item, even one with the same label.
 */
package nl.peldevel.servicetoolapp.ui.content;

public class PackageListSectionItem implements PackageListItem
{
	private static final long serialVersionUID = -6125443011732836240L;
	/**
	 * This must stay distinct from ITEM_TYPE so the adapter can tell headers apart from package
	 * rows.
	 */
	public static final int SECTION_TYPE = 0;

	private String m_label;

	public static PackageListSectionItem create(String label)
	{
		PackageListSectionItem instance = new PackageListSectionItem();
		instance.setLabel(label);
		return instance;
	}

	@Override
	public String getLabel()
	{
		return m_label;
	}
	public void setLabel(String label)
	{
		this.m_label = label;
	}

	@Override
	public int getType()
	{
		return SECTION_TYPE;
	}

	@Override
	public boolean isEnabled()
	{
		// Returning false keeps headers from being clicked or selected in the list.
		return false;
	}

	@Override
	public boolean equals(Object other)
	{
		if(!(other instanceof PackageListSectionItem))
			return false;

		return ((PackageListSectionItem)other).getLabel().equals(m_label);
	}

	@Override
	public int hashCode()
	{
		return m_label.hashCode();
	}
}
