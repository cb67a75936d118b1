/*
 * Callback invoked once a command has been fully processed.
 */
package nl.peldevel.servicetoolapp.business.controller;

public interface DidProcessCommandListener
{
    void didProcessCommand();
}
