package nl.peldevel.servicetoolapp.connection;

/**
 * The hub's notifyServiceCodeChanged calls this after counter data arrives or is reset.
 */
public interface CounterListener {

    void onCountersChanged();

}
