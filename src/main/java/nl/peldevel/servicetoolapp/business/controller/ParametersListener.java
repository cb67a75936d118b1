/*
 * Callback that receives the set of names of changed parameters.
 */
package nl.peldevel.servicetoolapp.business.controller;

import java.util.Set;

public interface ParametersListener
{
    public void newParameters(Set<String> changedParameters);
}
