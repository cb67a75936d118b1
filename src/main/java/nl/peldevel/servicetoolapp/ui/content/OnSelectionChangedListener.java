/*
 * Callback for when the set of checked list items changes.
 */
package nl.peldevel.servicetoolapp.ui.content;

public interface OnSelectionChangedListener {
    public void onSelectionChanged();
}
