/*
 * A checkable package row holding a label, a size in bytes, and checked and updated flags. It acts
 * as its own checkbox's change listener, storing the new state and then notifying the
 * PackageListCheckedListener that the adapter sets on each bind. Equality and hashing use only the
 * label.
 */
package nl.peldevel.servicetoolapp.ui.content;

import android.widget.CompoundButton;

public class PackageListPackageItem implements PackageListItem, CompoundButton.OnCheckedChangeListener
{
	private static final long serialVersionUID = -1931342336498529389L;
	/**
	 * This must differ from SECTION_TYPE and lie between 0 and the adapter's view type count minus
	 * one.
	 */
	public static final int ITEM_TYPE = 1;

	private String m_label;
	private Double m_size;
	/**
	 * Because this field is transient, it is null after deserialization until setListener runs;
	 * onCheckedChanged checks for that.
	 */
	private transient PackageListCheckedListener m_listener;
	private boolean m_checked;
	private boolean m_updated;
	
	public static PackageListPackageItem create(String label, Double size)
	{
		PackageListPackageItem instance = new PackageListPackageItem();
		instance.setLabel(label);
		instance.setSize(size);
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
	
	public double getSize() 
	{
		return m_size;
	}
	public void setSize(double value) 
	{
		this.m_size = value;
	}
	
	public void setListener(PackageListCheckedListener listener)
	{
		m_listener = listener;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		// The state is stored before notifying, so a listener that reads isChecked or
		// getCheckedItems sees the new value.
		m_checked = isChecked;
		if(m_listener != null)
			m_listener.packageListChecked();
	}
	
	@Override
	public boolean isEnabled() 
	{
		return true;
	}

	@Override
	public int getType() 
	{
		return ITEM_TYPE;
	}
	
	public boolean isChecked() {
		return m_checked;
	}

	public void setChecked(boolean m_checked) {
		this.m_checked = m_checked;
	}
	
	public boolean isUpdated() {
		return m_updated;
	}

	public void setUpdated(boolean m_updated) {
		this.m_updated = m_updated;
	}

	@Override
	public boolean equals(Object other)
	{
		if(!(other instanceof PackageListPackageItem))
			return false;
		
		// Items with equal labels are equal even if their size or flags differ.
		return ((PackageListPackageItem)other).getLabel().equals(m_label);
	}

	@Override
	public int hashCode()
	{
		return m_label.hashCode();
	}
}
