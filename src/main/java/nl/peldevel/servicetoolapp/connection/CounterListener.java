package nl.peldevel.servicetoolapp.connection;

/**
 * The hub's notifyCountersChanged calls this after counter data arrives or is reset.
 */
public interface CounterListener {

    void onCountersChanged();

}
