package nl.peldevel.servicetoolapp.connection;

/**
 * Fired by the hub when blocking ("error") data is stored, reset or reloaded.
 */
public interface BlockingListener {

    void onBlockingsChanged();
}
