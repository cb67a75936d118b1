/*
 * Single-method contract for objects that can refresh their connection.
 */
package nl.peldevel.servicetoolapp.connection;

public interface Refreshable {

    void refresh();
}
