package nl.peldevel.servicetoolapp.ui.content;

import java.io.Serializable;

/**
 * Generic list item class (serializable)
 */
public interface ListItem extends Serializable {
    /**
     * Get the view type of the list item
     *
     * @return list item view type
     */
    int getViewType();

    /**
     * Check if the list item is enabled
     *
     * @return state of list item
     */
    boolean isEnabled();
}
