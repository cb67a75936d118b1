/*
 * Contract for running action requests, aborting the current task, and handing results to one
 * registered result listener.
 */
package nl.peldevel.servicetoolapp.protocol;

import nl.peldevel.servicetoolapp.action.ActionRequest;

public interface ActionRequestExecutor {
    void executeActionRequest(ActionRequest actionRequest);

    void abortCurrentTask();

    void setActionResultListener(ActionResultListener resultListener);

    void removeActionResultListener(ActionResultListener listener);
}
