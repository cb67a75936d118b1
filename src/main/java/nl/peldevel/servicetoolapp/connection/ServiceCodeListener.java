/*
 * No-argument callback whose single method signals a service code change.
 */
package nl.peldevel.servicetoolapp.connection;

public interface ServiceCodeListener {

    void onServiceCodeChanged();

}
