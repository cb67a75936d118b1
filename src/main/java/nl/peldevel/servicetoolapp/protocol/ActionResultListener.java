/*
 * Callback through which an executor or queue hands back each action result.
 */
package nl.peldevel.servicetoolapp.protocol;

import nl.peldevel.servicetoolapp.action.ActionResult;

public interface ActionResultListener {
    void didReceiveActionResult(ActionResult result);
}
