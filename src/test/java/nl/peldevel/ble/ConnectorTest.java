/*
 * Runs Connector end to end under Robolectric: a simulated BLE gateway on one side, a
 * LocalHostServer on a free loopback port on the other, and plain sockets as the local client.
 * startUnlockedRelay builds this setup, starts authentication once the BLE link is connected, and
 * waits until an unlock result exists and the server reports CONNECTED. relayGatewayQuery then
 * sends one RUB-wrapped "GTW?" query and unwraps the reply. The expected reply carries the name
 * and number given to SimulatedBleGateway. The last test checks only the unlock answer that
 * Connector.encrypt produces.
 */
package nl.peldevel.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.peldevel.ble.ble.BleDevice;
import nl.peldevel.ble.ble.GattManager;
import nl.peldevel.ble.connection.ConnectionStatus;
import nl.peldevel.blegateway.SimulatedBleGateway;
import nl.peldevel.bleparserlibrary.protocol.rub.RubParser;
import nl.peldevel.bleparserlibrary.protocol.rub.RubPayloadProtocol;

/** Connector relays between a BLE gateway and a local TCP client of LocalHostServer. */
@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {

    /**
     * Set by startUnlockedRelay and read by relayGatewayQuery and the reset test, so
     * startUnlockedRelay must run first.
     */
    private int port;
    /**
     * Kept in a field so each relay test can disconnect it when it ends.
     */
    private Connector connector;

    @Test
    public void unlockedConnectorRelaysAFrameFromTheLocalClientToTheGatewayAndBack() throws Exception {
        startUnlockedRelay();
        assertArrayEquals("GTW35 Relay;77;1.0.6".getBytes(StandardCharsets.US_ASCII), relayGatewayQuery());
        connector.disconnect();
    }

    @Test
    public void aClientThatResetsItsConnectionLeavesTheRelayServingTheNextOne() throws Exception {
        startUnlockedRelay();
        try (Socket dropped = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // A linger time of zero makes close send a TCP reset instead of an orderly shutdown.
            // The relay must survive this abrupt drop.
            dropped.setSoLinger(true, 0);
        }
        // Gives the relay time to see the reset before the next client connects.
        Thread.sleep(500);
        assertArrayEquals("GTW35 Relay;77;1.0.6".getBytes(StandardCharsets.US_ASCII), relayGatewayQuery());
        connector.disconnect();
    }

    private void startUnlockedRelay() throws Exception {
        // Switches the shadowed default adapter on, so the BLE code finds Bluetooth enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SimulatedBleGateway gateway = new SimulatedBleGateway("C4:4F:33:12:AB:02", "GTW35 Relay", 77);
        // Binding port 0 lets the operating system pick a free port. The socket is closed again so
        // LocalHostServer can bind that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        LocalHostServer server = LocalHostServer.getLocalHostServer(port);
        BleDevice bleDevice = new BleDevice(new GattManager(RuntimeEnvironment.getApplication()), gateway.getDevice());
        connector = new Connector(bleDevice, server);
        AtomicReference<String> unlock = new AtomicReference<>();
        UnlockListener listener = new UnlockListener() {
            @Override
            public void onUnlockSuccess() {
                unlock.set("success");
            }

            @Override
            public void onUnlockFailure() {
                unlock.set("failure");
            }
        };
        // Authentication starts only after the BLE link reports CONNECTED. The listener stores the
        // outcome in unlock.
        bleDevice.addConnectionStatusListener(status -> {
            if (status == ConnectionStatus.CONNECTED) connector.authenticate(listener);
        });
        connector.connect();
        // Waits for two things: an unlock outcome of either kind, and a connected local server.
        // The assertion fails if runUntil returns false.
        assertTrue(SimulatedBleGateway.runUntil(() -> unlock.get() != null && server.getConnectionStatus() == ConnectionStatus.CONNECTED, 10000));
        // A failed unlock also ends the wait above, so the outcome is checked separately.
        assertEquals("success", unlock.get());
    }

    /** Sends the gateway query from a new local client and returns the payload of the relayed reply. */
    private byte[] relayGatewayQuery() throws Exception {
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
            client.getOutputStream().write(RubParser.INSTANCE.wrapSingleRubMessage(
                    RubPayloadProtocol.CAN_IP_2_0, "GTW?".getBytes(StandardCharsets.US_ASCII), false, 0));
            InputStream in = client.getInputStream();
            // A single read into a 64-byte buffer. The relayed reply is expected to arrive whole
            // in that one read.
            byte[] buffer = new byte[64];
            // An array is used so the lambda can store the byte count.
            int[] read = {0};
            // The read blocks, so it runs on its own thread while this thread waits in runUntil
            // for that thread to finish.
            Thread reader = new Thread(() -> {
                try {
                    read[0] = in.read(buffer);
                } catch (Exception ignored) {
                }
            });
            reader.start();
            assertTrue(SimulatedBleGateway.runUntil(() -> !reader.isAlive(), 10000));
            // If the read threw, read[0] stays 0 and an empty array is unwrapped. At end of stream
            // read returns -1, which Arrays.copyOf rejects.
            return RubParser.INSTANCE.unwrapMessage(Arrays.copyOf(buffer, read[0])).getPayload();
        }
    }

    @Test
    public void unlockAnswerIsTheChallengeEncryptedWithTheSerial() {
        // Only encrypt is exercised here, so the server instance is merely passed to the
        // constructor.
        Connector connector = new Connector(new BleDevice(new GattManager(RuntimeEnvironment.getApplication()),
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:4F:33:12:AB:03")), LocalHostServer.getLocalHostServer(1));
        // The same 8-byte request and 9-byte answer are used in BleParserLibraryTest, so the two
        // implementations must agree.
        byte[] request = {0x78, 0x56, 0x34, 0x12, (byte) 0xF0, (byte) 0xDE, (byte) 0xBC, (byte) 0x9A};
        byte[] expected = {0x04, (byte) 0x9f, 0x2b, 0x3f, 0x7a, (byte) 0x99, 0x59, (byte) 0xac, 0x25};
        assertArrayEquals(expected, connector.encrypt(request));
    }
}
