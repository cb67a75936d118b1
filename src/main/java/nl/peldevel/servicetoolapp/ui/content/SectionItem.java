package nl.peldevel.servicetoolapp.ui.content;

/**
 * Header row in the package list. Equality and hash use the label only, so two sections with the
 * same label compare equal.
 */
public class SectionItem implements ListItem {
    private String label;
    public String getLabel() {
        return label;
    }

    public void setLabel(String name) {
        this.label = name;
    }

    @Override
    public boolean equals(Object obj) {

        // Checks if obj can be casted to SectionItem
        if (!(obj instanceof SectionItem)) {
            return false;
        }

        SectionItem object = (SectionItem) obj;
        // Compares by section name
        return object.getLabel().equals(this.label);
    }

    @Override
    public int hashCode() {
        return label.hashCode();
    }


    /**
     * View type 0 for Section items in list
     */
    @Override
    public int getViewType() {
        return 0;
    }

    /**
     * Section items are non-checkable (false for isEnabled)
     */
    @Override
    public boolean isEnabled() {
        return false;
    }
}
