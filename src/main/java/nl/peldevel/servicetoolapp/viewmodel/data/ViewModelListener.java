package nl.peldevel.servicetoolapp.viewmodel.data;

/**
 * Listener for changes of the view model groups.
 */
public interface ViewModelListener {

    /**
     * View model groups presented by the appliance have changed.
     */
    void onGroupsChanged();
}
