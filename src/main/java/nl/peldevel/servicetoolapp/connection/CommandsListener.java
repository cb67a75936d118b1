package nl.peldevel.servicetoolapp.connection;

/**
 * Fired by the hub after the commands of a new view model have been parsed.
 */
public interface CommandsListener {

    void onCommandsParsed();
}
