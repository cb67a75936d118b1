/*
 * Contract for a queue that feeds action requests to an executor and forwards the results. The
 * queue is itself the executor's result listener and reacts to device selection. start and stop
 * gate dispatching, and empty drops pending requests.
 */
package nl.peldevel.servicetoolapp.requestqueue;

import nl.peldevel.servicetoolapp.action.ActionRequest;
import nl.peldevel.servicetoolapp.business.controller.device.DeviceSelectedListener;
import nl.peldevel.servicetoolapp.protocol.ActionRequestExecutor;
import nl.peldevel.servicetoolapp.protocol.ActionResultListener;

public interface ActionRequestQueue extends ActionResultListener, DeviceSelectedListener {
    void setListener(ActionRequestQueueListener listener);
    void removeListener(ActionRequestQueueListener listener);

    void setActionRequestExecutor(ActionRequestExecutor executor);
    void removeActionRequestExecutor(ActionRequestExecutor executor);

    void start();
    void stop();
    void empty();
    void requestAction(ActionRequest actionRequest);
}
