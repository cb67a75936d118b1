package nl.peldevel.servicetoolapp.bluetooth;

import timber.log.Timber;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import nl.peldevel.servicetoolapp.bridge.ServiceToolApi;

/**
 * Runs the unlock handshake for one device. After that, it passes data between the ServiceToolApi
 * callback and the device through the codec.
 */
public class BluetoothSession {

    private Context context;
    private boolean unlocked;

    private g.a.b.a_2 codec;
    private g.a.a.e.a_2 connection;
    private g.a.a.e.c_2 bleHelper;
    private ServiceToolApi dataCallback;
    private ResponseHandler responseHandler;

    /**
     * Each decoded response is sent on in chunks of at most 1600 bytes, with index and count. The
     * log reuses the number of the last outgoing message.
     */
    private class ResponseHandler extends g.a.a.e.a_2.a_3 {
        @Override
        public void b(byte[] encodedResponse, BluetoothGattCharacteristic characteristic) {
            byte[] response = codec.b(encodedResponse);
            List<byte[]> chunks = splitIntoChunks(response);
            Timber.e("<%s=%d>%s</%s>", "onReceiveDirectChannelDataResponse", messageCounter, Base64.encodeToString(response, Base64.NO_WRAP), "onReceiveDirectChannelDataResponse");
            for (int i = 0, count = chunks.size(); i < count; i++) {
                dataCallback.sendDirectChannelData(chunks.get(i), i, count);
            }
        }
    }

    private int messageCounter = 0;

    public BluetoothSession(Context c, ServiceToolApi callback) {
        context = c;
        bleHelper = new g.a.a.e.c_2(c);
        codec = new g.a.b.a_2();
        responseHandler = new ResponseHandler();
        dataCallback = callback;
    }

    private void sendUnlockResponse(byte[] unlockRequest, final g.a.a.e.a_2.a_3 requestListener, final g.a.a.c_2 unlockCallback) {
        byte[] response = g.a.a.a_2.a.a(unlockRequest);
        connection.y(requestListener);
        class UnlockResponseListener extends g.a.a.e.a_2.a_3 {
            @Override
            public void b(byte[] unlockResponse, BluetoothGattCharacteristic characteristic) {
                handleUnlockResponse(unlockResponse, this, unlockCallback);
            }
        }
        g.a.a.e.a_2.a_3 responseListener = new UnlockResponseListener();
        connection.t(responseListener);
        connection.z(UUID.fromString("F1CA5AEB-02CD-44A8-972B-44B6E7250D0B"), response);
    }

    // Always yields at least one chunk, also for empty data
    private List<byte[]> splitIntoChunks(byte[] data) {
        // Example: 3500 bytes give chunks of 1600, 1600 and 300. Exactly 1600 bytes give one
        // chunk.
        int maxSize = 1600;
        List<byte[]> chunks = new ArrayList<>();
        int dataLength = data.length;
        int start = 0;
        while (true) {
            int end = Math.min((dataLength - start), maxSize) + start;
            byte[] chunk = Arrays.copyOfRange(data, start, end);
            chunks.add(chunk);
            if (end >= dataLength) {
                return chunks;
            }
            start = end;
        }
    }

    /**
     * Only the first byte is checked, and 0x01 means success. unlocked is set after the callback
     * runs, so the callback still sees the old value.
     */
    private void handleUnlockResponse(byte[] unlockResult, g.a.a.e.a_2.a_3 resultListener, g.a.a.c_2 unlockCallback) {
        connection.y(resultListener);
        if (unlockResult[0] == (byte) 0x01) {
            Timber.i("Unlock succeeded");
            connection.t(responseHandler);
            unlockCallback.c();
        } else {
            Timber.i("Unlock failed");
            unlockCallback.b();
        }
        unlocked = (unlockResult[0] == (byte) 0x01);
    }

    /**
     * Sends an empty request. A reply of anything other than 8 bytes counts as failure. The result
     * comes only through unlockCallback.
     */
    public void authenticate(final g.a.a.c_2 unlockCallback) {
        class AuthResponseListener extends g.a.a.e.a_2.a_3 {
            @Override
            public void b(byte[] unlockRequest, BluetoothGattCharacteristic characteristic) {
                if (unlockRequest.length == 8) {
                    sendUnlockResponse(unlockRequest, this, unlockCallback);
                } else {
                    unlockCallback.b();
                    unlocked = false;
                }
            }
        }
        g.a.a.e.a_2.a_3 authReceiveListener = new AuthResponseListener();
        connection.t(authReceiveListener);
        Timber.v("Now sending authentication request: empty array");
        connection.z(UUID.fromString("94E54DC4-F69A-4C0C-8A6F-CC8F3135C665"), new byte[0]);
        Timber.v("Sent authentication, waiting for response...");
        Timber.v("CWA: done authenticating");
    }

    /**
     * bleHelper is created again even when there was no connection.
     */
    public void resetConnection(g.a.a.f.b_2 connectionStatusListener) {
        if (connection != null) {
            connection.v();
            if (connectionStatusListener != null) {
                connection.x(connectionStatusListener);
            }
        }
        bleHelper = new g.a.a.e.c_2(context);
    }

    /**
     * CONNECTING counts as connected.
     */
    public boolean isConnected() {
        return (connection != null && (connection.w() == g.a.a.f.a_2.CONNECTED || connection.w() == g.a.a.f.a_2.CONNECTING));
    }

    /**
     * The counter goes up before logging, so the responses logged after this share its number.
     */
    public void onDirectChannelData(byte[] data) {
        Timber.e("<%s=%d>%s</%s>", "onTransferDirectChannelData", ++messageCounter, Base64.encodeToString(data, Base64.NO_WRAP), "onTransferDirectChannelData");
        g.a.b.d_2 message = codec.c(data);
        UUID uuid = UUID.fromString(message.a());
        for (byte[] packet : message.b()) {
            connection.z(uuid, packet);
        }
    }

    public void setUnlocked(boolean b) {
        unlocked = b;
    }

    /**
     * Replaces the connection field. BluetoothConnectionHandler.connect resets a pending
     * connection before calling this.
     */
    @TargetApi(18)
    public void connect(BluetoothDevice bluetoothDevice, g.a.a.f.b_2 connectionStatusListener, g.a.a.e.a_2.c_2 bondingStatusListener) {
        connection = new g.a.a.e.a_2(bleHelper, bluetoothDevice);
        if (connectionStatusListener != null) {
            connection.s(connectionStatusListener);
        } else {
            Timber.e("ConnectionStatusListener is null!");
        }
        if (bondingStatusListener != null) {
            connection.r(bondingStatusListener);
        } else {
            Timber.e("BondingStatusListener is null!");
        }
        connection.u();
    }
}
