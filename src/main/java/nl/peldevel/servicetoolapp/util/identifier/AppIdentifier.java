/*
 * Declares one method that returns a string token identifying the app.
 */
package nl.peldevel.servicetoolapp.util.identifier;

public interface AppIdentifier {
    String getAppIdentifierToken();
}
