/*
 * Displays a list that mixes section headers with checkable package rows, such as a package
 * selection screen. Rows come from m_availableItems, not from ArrayAdapter's own storage. getView
 * picks a layout by each item's type. While a package row is bound, that item becomes its
 * checkbox's change listener and reports back through packageListChecked, which passes the change
 * on to the SelectedPackagesUpdatedListener. Tapping a row toggles its checkbox, and
 * getCheckedItems collects the package rows that are currently checked.
 */
package nl.peldevel.servicetoolapp.ui.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp_android.R;

public class PackageListAdapter extends ArrayAdapter<PackageListItem> implements View.OnClickListener, PackageListCheckedListener
{
	private LayoutInflater inflater;
	/**
	 * Count, item lookup and views are all built from this list; setAvailableItems can swap in any
	 * list, which the adapter then shares with the caller.
	 */
	private List<PackageListItem> m_availableItems = new CopyOnWriteArrayList<>();
	private final SelectedPackagesUpdatedListener m_listener;
	private final LanguageParser m_languageParser;
	
	public PackageListAdapter(Context context, int resId, SelectedPackagesUpdatedListener listener) 
	{
		// An empty array is passed so the base class's storage stays unused; the getCount and
		// getItem overrides read m_availableItems instead.
		super(context, resId, new PackageListItem[]{});

		inflater = LayoutInflater.from(context);
		m_listener = listener;
		m_languageParser = MainApplication.getMainApplication().getLanguageParser();
	}
	
	public List<PackageListItem> getAvailableItems() 
	{
		return m_availableItems;
	}

	public void setAvailableItems(List<PackageListItem> m_availableItems) 
	{
		this.m_availableItems = m_availableItems;
	}
	
	@Override
	public PackageListItem getItem(int index)
	{
		// An index at or past the end gives null rather than throwing.
		if(m_availableItems.size() <= index)
			return null;
		
		return m_availableItems.get(index);
	}
	
	public List<PackageListPackageItem> getCheckedItems()
	{
		List<PackageListPackageItem> result = new ArrayList<>();
		
		// Section items are skipped and order is kept, so the result follows display order.
		for(PackageListItem item : m_availableItems)
		{
			if(!(item instanceof PackageListPackageItem))
				continue;
			
			PackageListPackageItem packageItem = (PackageListPackageItem) item;
			if(packageItem.isChecked())
				result.add(packageItem);
		}
		
		return result;
	}

	@Override
	public int getCount() 
	{
		return m_availableItems.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		PackageListItem item = getItem(position);
		
		// Type 1 gets a package row; any other type is rendered as a section.
		if(item.getType() == PackageListPackageItem.ITEM_TYPE)
			return getItemView(convertView, parent, item);
		
		return getSectionView(convertView, parent, item);
	}

	public View getItemView(View convertView, ViewGroup parent, PackageListItem itemBase) 
	{
		PackageListPackageItem item = (PackageListPackageItem)itemBase;
		// This is set on every bind because row views are recycled, so the item shown now must be
		// the one that forwards check changes to this adapter.
		item.setListener(this);
		
		PackageItemHolder holder = null;
		// Only a newly inflated view gets a holder and click handler; a recycled view keeps its
		// tag, and getItemViewType ensures it came from the same layout.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.package_list_menu_item, parent, false);
			
			TextView labelView = (TextView)convertView.findViewById(R.id.menuitem_label);
			TextView subLabelView = (TextView)convertView.findViewById(R.id.menuitem_sublabel);
			CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.menuitem_checkBox);
			TextView sizeView = (TextView)convertView.findViewById(R.id.menuitem_size_label);
			
			holder = new PackageItemHolder();
			holder.labelView = labelView;
			holder.subLabelView = subLabelView;
			holder.sizeView = sizeView;
			holder.checkBox = checkBox;
			
			convertView.setTag(holder);
			convertView.setOnClickListener(this);
		}
		
		if(holder == null)
		{
			holder = (PackageItemHolder)convertView.getTag();
		}
		
		holder.labelView.setText(item.getLabel());
		
		// These three branches cover every combination of checked and updated, and each picks its
		// sub-label text from the language parser by id.
		if(item.isChecked() && item.isUpdated())
		{
			String text = m_languageParser.textForId("5021");
			holder.subLabelView.setText(text);
		}
		else if(item.isChecked() && !item.isUpdated())
		{
			String text = m_languageParser.textForId("5017");
			holder.subLabelView.setText(text);
		}
		else if( ! item.isChecked())
		{
			String text = m_languageParser.textForId("5022");
			holder.subLabelView.setText(text);
		}
		
		// Converts bytes to mebibytes, for example 2621440 / 1048576.0 = 2.5, shown as "2.50 MB";
		// the default locale may turn the decimal point into a comma.
		holder.sizeView.setText(String.format("%.2f MB", item.getSize() / 1048576.0));
		// The listener is replaced before setChecked, so the state written to a recycled checkbox
		// reaches the current item and not the item it showed before.
		holder.checkBox.setOnCheckedChangeListener(item);
		holder.checkBox.setChecked(item.isChecked());
		return convertView;
	}
	
	public View getSectionView(View convertView, ViewGroup parent, PackageListItem item) 
	{
		PackageListSectionItem sectionElement = (PackageListSectionItem)item;
	
		SectionHolder holder = null;
		if (convertView == null)
		{			
			convertView = inflater.inflate(R.layout.navigation_drawer_section_item, parent, false);
			TextView sectionLabel = (TextView)convertView.findViewById(R.id.section_label);

			holder = new SectionHolder();
			holder.labelView = sectionLabel;
			
			convertView.setTag(holder);
		}
		
		if(holder == null)
		{
			holder = (SectionHolder)convertView.getTag();
		}
		
		holder.labelView.setText(sectionElement.getLabel());
		
		return convertView;
	}
	
	@Override
	public int getViewTypeCount() 
	{
		// This must cover every value getItemViewType returns, which here are 0 and 1.
		return 2; //Section list and normal items list
	}
	
	@Override
	public int getItemViewType(int position) 
	{
		PackageListItem item = getItem(position);
		
		return item.getType();
	}

	@Override
	public boolean isEnabled(int position) 
	{
		PackageListItem item = getItem(position);
		// Section rows return false, so the list does not treat them as clickable.
		return item.isEnabled();
	}
	
	private class SectionHolder
	{
		private TextView labelView;
	}
	
	/**
	 * Holds the row's child views, found once when the row is inflated.
	 */
	public static class PackageItemHolder
	{
		private TextView labelView;
		private TextView subLabelView;
		private TextView sizeView;
		private CheckBox checkBox;

		public void setChecked(boolean isChecked) {
			checkBox.setChecked(isChecked);
		}
	}

	@Override
	public void onClick(View v) 
	{
		// Only package rows carry this tag; toggling the checkbox also fires the bound item's
		// onCheckedChanged.
		if(v.getTag() instanceof PackageItemHolder)
		{
			PackageItemHolder holder = (PackageItemHolder)v.getTag();
			boolean select = !holder.checkBox.isChecked();
			holder.checkBox.setChecked(select);
		}
		m_listener.selectedPackagesUpdated();
	}

	@Override
	public void packageListChecked() {
		m_listener.selectedPackagesUpdated();
	}
}
