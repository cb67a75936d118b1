/*
 * Callback that receives the ActionRequest whose data model was processed.
 */
package nl.peldevel.servicetoolapp.business.controller;

import nl.peldevel.servicetoolapp.action.ActionRequest;

public interface DidProcessDataModelListener
{
    void didProcessDataModel(ActionRequest actionRequest);
}
