package nl.peldevel.servicetoolapp.ui.content;

/**
 * Listener for changes of a list item
 */
public interface OnItemChangedListener {
    /**
     * Called when an item changed
     */
    void onItemChanged();
}
