package nl.peldevel.servicetoolapp.ui.content;

import android.widget.CompoundButton;

/**
 * Equality and hash use the name only, so items with the same name but a different size or
 * selection compare equal.
 */
public class PackageItem implements ListItem, CompoundButton.OnCheckedChangeListener {
    private String name;
    private Double size;
    private boolean selected;
    private boolean updateAvailable;
    /**
     * The listener is not serialized, so a deserialized item has none until setListener is called.
     * onCheckedChanged checks for null.
     */
    private transient OnItemChangedListener listener;

    /**
     * Getters
     */
    public String getName() {
        return this.name;
    }

    public double getSize() {
        return this.size;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isUpdateAvailable() {
        return this.updateAvailable;
    }

    /**
     *
     * @param selected
     * Setter for checked status of PackageItem
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     *
     * @param obj
     * @return boolean
     *
     * Compares two PackageItems
     */
    @Override
    public boolean equals(Object obj) {

        // Checks if obj can be casted to PackageItem
        if (!(obj instanceof PackageItem)) {
            return false;
        }

        PackageItem object = (PackageItem) obj;
        // Compares by package name
        return object.getName().equals(this.name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setListener(OnItemChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    public void setSize(double size) {
        this.size = size;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    /**
     * Listener for checked status change of PackageItem
     *
     * @param buttonView reference to the Compound Button object
     * @param isChecked  boolean value of check status
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The model is updated before notifying, so the listener sees the new state.
        selected = isChecked;
        if (listener != null)
            listener.onItemChanged();
    }

    @Override
    public int getViewType() {
        // MenuListAdapter.getView treats value 1 as a package row.
        return 1;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
