/*
 * Turns the device connection's asynchronous replies into blocking calls. Each request method
 * registers a new handler as the callback and waits on that handler's one-count latch. The wait
 * lasts up to 30 seconds on a fast connection, or 120 otherwise, and then the method reads the
 * reply field that the callback filled. requestJson gets command replies through onResponse, and
 * requestConfiguration gets connection replies through setProtocolResponse. Both return null on
 * timeout, interruption or an error reply, and they retry once after an error reply when secondTry
 * is true.
 */
package nl.peldevel.servicetoolapp.trending.core;

import timber.log.Timber;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.model.DeviceConfiguration;
import nl.peldevel.servicetoolapp.protocol.util.StlReply;
import nl.peldevel.servicetoolapp.protocol.util.ValueReply;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request waits on a fresh handler with its own latch and reply fields, so a late reply
 * cannot complete a later request. TrendingManager issues them one after another.
 */
public class ResponseHandler implements nl.peldevel.servicetoolapp.service.task.ResponseHandler {

    /**
     * Null both before any reply and after an error result code, so requestJson cannot tell those
     * two cases apart.
     */
    private JSONObject response;
    private ValueReply protocolResponse;
    /**
     * Set only on the per-request handler created inside the request methods.
     */
    private CountDownLatch latch;

    @Override
    public void onResponse(StlReply stlReply) {
        // Only result code 0 keeps the data; any other code stores null, which requestJson treats
        // as a failed attempt.
        if (stlReply.getResultCode() == 0) {
            response = stlReply.getData();
        } else {
            response = null;
        }
        latch.countDown();
    }

    public void setProtocolResponse(ValueReply protocolResponse) {
        this.protocolResponse = protocolResponse;
        latch.countDown();
    }

    public DeviceConfiguration requestConfiguration(String deviceId, boolean secondTry) {
        try {
            ResponseHandler handler = new ResponseHandler();
            handler.latch = new CountDownLatch(1);
            MainApplication.getInstance().getDeviceConnectionController().openConnection(deviceId, handler::setProtocolResponse);

            int timeout = MainApplication.getInstance().getAppModeManager().isFastConnection() ? 30 : 120;

            if (handler.latch.await(timeout, TimeUnit.SECONDS)) {
                ValueReply reply = handler.protocolResponse;
                handler.protocolResponse = null;
                // Example: a first call with secondTry true gets code 3, so it calls itself once
                // with false. A second non-zero code is logged and null is returned. A timeout
                // skips this branch and returns null at once.
                if (reply.getResultCode() == 0) {
                    return new DeviceConfiguration(reply.getIdentifier(), reply.getValue());
                } else {
                    if (secondTry) {
                        return requestConfiguration(deviceId, false);
                    }
                    Timber.e("Error with configuration response:%d:%s", reply.getResultCode(), reply.getErrorMessage());
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject requestJson(String deviceId, String json, boolean secondTry) {
        ResponseHandler handler = new ResponseHandler();
        handler.latch = new CountDownLatch(1);
        MainApplication.getInstance().getDeviceConnectionController().sendCommand(deviceId, json, handler);
        int timeout = MainApplication.getInstance().getAppModeManager().isFastConnection() ? 30 : 120;

        try {
            if (handler.latch.await(timeout, TimeUnit.SECONDS)) {
                JSONObject result = handler.response;
                handler.response = null;
                // A null result here means an error reply rather than a timeout, so it is retried
                // once. A timeout falls through to the final null.
                if (result == null && secondTry) {
                    return requestJson(deviceId, json, false);
                }
                return result;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        return null;
    }
}
