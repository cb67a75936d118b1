/*
 * Sends queued action requests to the executor one at a time, dispatching only while the queue is
 * running and no response is outstanding. Each incoming result clears the wait, is annotated with
 * its related request and passed to the listener, and then the next request goes out. Adding a
 * request, start and an incoming result all try to dispatch, so the executor and listener must be
 * set before any of these happen.
 */
package nl.peldevel.servicetoolapp.requestqueue;

import java.util.concurrent.ConcurrentLinkedQueue;

import nl.peldevel.servicetoolapp.action.ActionRequest;
import nl.peldevel.servicetoolapp.action.ActionResult;
import nl.peldevel.servicetoolapp.data.DiscoveryDevice;
import nl.peldevel.servicetoolapp.protocol.ActionRequestExecutor;

public class ActionRequestQueueImpl implements ActionRequestQueue {
    private ActionRequestExecutor m_protocol;
    private ActionRequestQueueListener m_listener;

    /**
     * Iteration over this queue is weakly consistent, which lets deviceSelected remove entries
     * while looping.
     */
    private ConcurrentLinkedQueue<ActionRequest> m_requestQueue = new ConcurrentLinkedQueue<>();
    private boolean m_requestQueueRunning = false;
    /**
     * True from dispatch until a result arrives; it blocks further dispatch, so at most one
     * request is in flight.
     */
    private boolean m_waitingForResponse = false;

    private ActionRequest m_currentlyRequestedAction;
    /**
     * Kept apart because later non-SEND_DATA requests overwrite m_currentlyRequestedAction;
     * DID_PROCESS_DATAMODEL results are tagged with this one.
     */
    private ActionRequest m_lastRequestedSendDataAction;

    @Override
    public void setListener(ActionRequestQueueListener listener) {
        m_listener = listener;
    }

    @Override
    public void removeListener(ActionRequestQueueListener listener) {
        if (m_listener == listener) {
            m_listener = null;
        }
    }

    @Override
    public void setActionRequestExecutor(ActionRequestExecutor protocol) {
        m_protocol = protocol;
    }

    @Override
    public void removeActionRequestExecutor(ActionRequestExecutor protocol) {
        if (m_protocol == protocol) {
            m_protocol = null;
        }
    }

    @Override
    public void start() {
        m_requestQueueRunning = true;
        requestNextActionIfAllowed();
    }

    @Override
    public void stop() {
        m_requestQueueRunning = false;
        // Clearing the wait means a later start dispatches even if a response to the last request
        // is still due.
        m_waitingForResponse = false;
    }

    @Override
    public void empty() {
        m_requestQueue.clear();
    }

    @Override
    public void requestAction(ActionRequest actionRequest) {
        // An equal pending request is moved to the tail instead of duplicated: with [A, B]
        // pending, adding A gives [B, A].
        if (m_requestQueue.contains(actionRequest)) {
            m_requestQueue.remove(actionRequest);
        }
        m_requestQueue.add(actionRequest);

        requestNextActionIfAllowed();
    }

    private void requestNextActionIfAllowed() {
        if (!m_waitingForResponse && m_requestQueueRunning && !m_requestQueue.isEmpty()) {
            requestNextAction();
        }
    }

    private void requestNextAction() {
        // Set before the executor call: an executor that answers synchronously clears it inside
        // the call, and setting it afterwards would undo that and stall the queue.
        m_waitingForResponse = true;

        // The caller checked that the queue is not empty before getting here.
        m_currentlyRequestedAction = m_requestQueue.poll();
        if (m_currentlyRequestedAction.getRequestedAction() == ActionRequest.RequestedAction.SEND_DATA) {
            m_lastRequestedSendDataAction = m_currentlyRequestedAction;
        }
        m_protocol.executeActionRequest(m_currentlyRequestedAction);
    }

    @Override
    public void didReceiveActionResult(ActionResult result) {
        if (result.getResultType() == ActionResult.ResultType.DID_PROCESS_DATAMODEL) {
            result.setResultParam("sent.request", m_lastRequestedSendDataAction);
        }
        m_waitingForResponse = false;
        if (result.getResultType() == ActionResult.ResultType.ACTION_REQUEST_FAILED) {
            if(m_currentlyRequestedAction != null) {
                result.setResultParam("failed.request", m_currentlyRequestedAction);
            }
        }
        m_listener.didReceiveActionResult(result);
        // A BOILER_CONNECTION_FAILED result leaves the queue idle until another requestAction or
        // start.
        if (result.getResultType() != ActionResult.ResultType.BOILER_CONNECTION_FAILED) {
            requestNextActionIfAllowed();
        }
    }

    @Override
    public void deviceSelected(int index, DiscoveryDevice device) {
        // Drops each pending request whose device id differs from the selected device; requests
        // for that device keep their order.
        for (ActionRequest actionRequest : m_requestQueue) {
            if (!actionRequest.getDeviceId().equals(device.getDeviceId())) {
                m_requestQueue.remove(actionRequest);
            }
        }
    }
}
