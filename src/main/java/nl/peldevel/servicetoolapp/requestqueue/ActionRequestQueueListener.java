package nl.peldevel.servicetoolapp.requestqueue;

import nl.peldevel.servicetoolapp.action.ActionResult;

/**
 * Gets every executor result, possibly tagged with sent.request or failed.request.
 */
public interface ActionRequestQueueListener {
    void didReceiveActionResult(ActionResult result);
}
