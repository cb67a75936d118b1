/*
 * Callback telling listeners the current subscreen list was rebuilt.
 */
package nl.peldevel.servicetoolapp.business.subscreen;

public interface SubscreensListener {

    public void newSubscreens();
}
