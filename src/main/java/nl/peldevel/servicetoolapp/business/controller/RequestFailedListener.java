/*
 * Callback that receives the ActionRequest whose request has failed.
 */
package nl.peldevel.servicetoolapp.business.controller;

import nl.peldevel.servicetoolapp.action.ActionRequest;

public interface RequestFailedListener
{
    public void requestFailed(ActionRequest actionRequest);
}
