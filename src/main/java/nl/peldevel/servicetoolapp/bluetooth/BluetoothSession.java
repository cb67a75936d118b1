/*
 * Holds the BLE link to one device and the codec for its traffic; connect must run first, since it
 * creates the BleDevice that the other methods use. authenticate sends an empty request, answers
 * an 8-byte challenge with the codec's encryption of it, and reads the result byte, and each stage
 * removes its own receive listener before the next one is added. After a successful unlock,
 * incoming data is decoded and forwarded to the ServiceToolApi callback, while onDirectChannelData
 * encodes outgoing data into packets for the link. resetConnection disconnects and puts a fresh
 * GattManager in place for the next connect.
 */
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

import nl.peldevel.ble.ble.BleDevice;
import nl.peldevel.ble.ble.GattManager;
import nl.peldevel.ble.connection.ConnectionStatus;
import nl.peldevel.ble.connection.ConnectionStatusListener;
import nl.peldevel.ble.UnlockListener;
import nl.peldevel.bleparserlibrary.BleParserLibrary;
import nl.peldevel.bleparserlibrary.SendMessage;
import nl.peldevel.servicetoolapp.bridge.ServiceToolApi;

public class BluetoothSession {

    private Context context;
    private boolean unlocked;

    private BleParserLibrary codec;
    private BleDevice connection;
    /**
     * Replaced on each reset; connect builds the next BleDevice on whichever instance is current.
     */
    private GattManager bleHelper;
    private ServiceToolApi dataCallback;
    private ResponseHandler responseHandler;

    /**
     * Each decoded response is sent on as its RUB frames (at most 1600 payload bytes each), with index and count. The
     * log reuses the number of the last outgoing message.
     */
    private class ResponseHandler extends BleDevice.BleReceiveListener {
        @Override
        public void onReceive(byte[] encodedResponse, BluetoothGattCharacteristic characteristic) {
            // The codec may yield several chunks; an empty list forwards nothing.
            List<byte[]> chunks = codec.parseReceivedBleMessage(encodedResponse);
            // Only the log line is this loop's body; forwarding happens in the next loop.
            for (byte[] response : chunks)
            Timber.e("<%s=%d>%s</%s>", "onReceiveDirectChannelDataResponse", messageCounter, Base64.encodeToString(response, Base64.NO_WRAP), "onReceiveDirectChannelDataResponse");
            for (int i = 0, count = chunks.size(); i < count; i++) {
                // Chunks keep their order and each is sent with its zero-based index and the
                // total, such as indexes 0 and 1 with count 2.
                dataCallback.sendDirectChannelData(chunks.get(i), i, count);
            }
        }
    }

    /**
     * Raised before each outgoing message is logged, so the first one is logged as 1.
     */
    private int messageCounter = 0;

    public BluetoothSession(Context c, ServiceToolApi callback) {
        context = c;
        bleHelper = new GattManager(c);
        codec = new BleParserLibrary();
        responseHandler = new ResponseHandler();
        dataCallback = callback;
    }

    /**
     * The challenge listener is removed before the result listener is added, so later
     * notifications reach only the result handler.
     */
    private void sendUnlockResponse(byte[] unlockRequest, final BleDevice.BleReceiveListener requestListener, final UnlockListener unlockCallback) {
        byte[] response = codec.encrypt(unlockRequest);
        connection.removeReceiveListener(requestListener);
        class UnlockResponseListener extends BleDevice.BleReceiveListener {
            @Override
            public void onReceive(byte[] unlockResponse, BluetoothGattCharacteristic characteristic) {
                handleUnlockResponse(unlockResponse, this, unlockCallback);
            }
        }
        BleDevice.BleReceiveListener responseListener = new UnlockResponseListener();
        connection.addReceiveListener(responseListener);
        connection.send(UUID.fromString("F1CA5AEB-02CD-44A8-972B-44B6E7250D0B"), response);
    }

    // Always yields at least one chunk, also for empty data
    private List<byte[]> splitIntoChunks(byte[] data) {
        int maxSize = 1600;
        List<byte[]> chunks = new ArrayList<>();
        int dataLength = data.length;
        int start = 0;
        while (true) {
            // Example with 3500 bytes: end becomes 1600, then 3200, then 3500, giving chunks of
            // 1600, 1600 and 300 bytes.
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
     * A first byte of 0x01 means success. The forwarding handler is attached before
     * onUnlockSuccess runs, so data that arrives right after the unlock is passed on. The unlocked
     * flag is set only after the callback returns.
     */
    private void handleUnlockResponse(byte[] unlockResult, BleDevice.BleReceiveListener resultListener, UnlockListener unlockCallback) {
        connection.removeReceiveListener(resultListener);
        if (unlockResult[0] == (byte) 0x01) {
            Timber.i("Unlock succeeded");
            connection.addReceiveListener(responseHandler);
            unlockCallback.onUnlockSuccess();
        } else {
            Timber.i("Unlock failed");
            unlockCallback.onUnlockFailure();
        }
        unlocked = (unlockResult[0] == (byte) 0x01);
    }

    public void authenticate(final UnlockListener unlockCallback) {
        class AuthResponseListener extends BleDevice.BleReceiveListener {
            @Override
            public void onReceive(byte[] unlockRequest, BluetoothGattCharacteristic characteristic) {
                // Only an 8-byte reply counts as a challenge; any other length removes this
                // listener and reports failure.
                if (unlockRequest.length == 8) {
                    sendUnlockResponse(unlockRequest, this, unlockCallback);
                } else {
                    connection.removeReceiveListener(this);
                    unlockCallback.onUnlockFailure();
                    unlocked = false;
                }
            }
        }
        BleDevice.BleReceiveListener authReceiveListener = new AuthResponseListener();
        // The listener is registered before the request is sent, so a reply that comes back
        // quickly still finds a listener.
        connection.addReceiveListener(authReceiveListener);
        Timber.v("Now sending authentication request: empty array");
        connection.send(UUID.fromString("94E54DC4-F69A-4C0C-8A6F-CC8F3135C665"), new byte[0]);
        Timber.v("Sent authentication, waiting for response...");
        Timber.v("CWA: done authenticating");
    }

    /**
     * Disconnects and, when a listener is given, removes it from the old link; the old BleDevice
     * stays referenced until the next connect replaces it.
     */
    public void resetConnection(ConnectionStatusListener connectionStatusListener) {
        if (connection != null) {
            connection.disconnect();
            if (connectionStatusListener != null) {
                connection.removeConnectionStatusListener(connectionStatusListener);
            }
        }
        bleHelper = new GattManager(context);
    }

    public boolean isConnected() {
        // CONNECTING counts as connected; false before the first connect.
        return (connection != null && (connection.getConnectionStatus() == ConnectionStatus.CONNECTED || connection.getConnectionStatus() == ConnectionStatus.CONNECTING));
    }

    public void onDirectChannelData(byte[] data) {
        Timber.e("<%s=%d>%s</%s>", "onTransferDirectChannelData", ++messageCounter, Base64.encodeToString(data, Base64.NO_WRAP), "onTransferDirectChannelData");
        // The codec picks the target characteristic and splits the data into packets, which are
        // sent in order.
        SendMessage message = codec.parseSendBleMessage(data);
        UUID uuid = UUID.fromString(message.getCharacteristicUuid());
        for (byte[] packet : message.getMessages()) {
            connection.send(uuid, packet);
        }
    }

    public void setUnlocked(boolean b) {
        unlocked = b;
    }

    @TargetApi(18)
    public void connect(BluetoothDevice bluetoothDevice, ConnectionStatusListener connectionStatusListener, BleDevice.BondingStatusListener bondingStatusListener) {
        // Replaces any previous link object. Listeners are attached before connect() so the first
        // status changes are seen, and a null listener is logged and skipped.
        connection = new BleDevice(bleHelper, bluetoothDevice);
        if (connectionStatusListener != null) {
            connection.addConnectionStatusListener(connectionStatusListener);
        } else {
            Timber.e("ConnectionStatusListener is null!");
        }
        if (bondingStatusListener != null) {
            connection.addBondingListener(bondingStatusListener);
        } else {
            Timber.e("BondingStatusListener is null!");
        }
        connection.connect();
    }
}
