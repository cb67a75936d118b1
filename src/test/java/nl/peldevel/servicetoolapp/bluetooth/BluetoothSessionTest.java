package nl.peldevel.servicetoolapp.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.peldevel.ble.UnlockListener;
import nl.peldevel.ble.connection.ConnectionStatus;
import nl.peldevel.blegateway.SimulatedBleGateway;
import nl.peldevel.bleparserlibrary.protocol.rub.RubParser;
import nl.peldevel.bleparserlibrary.protocol.rub.RubPayloadProtocol;
import nl.peldevel.servicetoolapp.bridge.ServiceToolApi;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSessionTest {

    private final ByteArrayOutputStream toLibrary = new ByteArrayOutputStream();
    private final AtomicReference<String> unlock = new AtomicReference<>();
    private SimulatedBleGateway gateway;
    private BluetoothSession session;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        gateway = new SimulatedBleGateway("C4:4F:33:12:AB:01", "GTW35 Test", 0x1234ABCD);
        ServiceToolApi library = (ServiceToolApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ServiceToolApi.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendDirectChannelData")) {
                        byte[] chunk = (byte[]) args[0];
                        synchronized (toLibrary) {
                            toLibrary.write(chunk, 0, chunk.length);
                        }
                    }
                    return null;
                });
        Context context = RuntimeEnvironment.getApplication();
        session = new BluetoothSession(context, library);
    }

    private void connectAndUnlock() {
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
        session.connect(gateway.getDevice(), status -> {
            if (status == ConnectionStatus.CONNECTED) session.authenticate(listener);
        }, status -> { });
        assertTrue(SimulatedBleGateway.runUntil(() -> unlock.get() != null, 10000));
    }

    @Test
    public void unlockedSessionCarriesFramesToTheGatewayAndBack() {
        connectAndUnlock();
        assertEquals("success", unlock.get());

        byte[] ping = "GTW?".getBytes(StandardCharsets.US_ASCII);
        session.onDirectChannelData(RubParser.INSTANCE.wrapSingleRubMessage(RubPayloadProtocol.CAN_IP_2_0, ping, false, 0));
        assertTrue(SimulatedBleGateway.runUntil(() -> {
            synchronized (toLibrary) {
                return toLibrary.size() > 0;
            }
        }, 10000));
        byte[] frame = toLibrary.toByteArray();
        String answer = new String(RubParser.INSTANCE.unwrapMessage(frame).getPayload(), StandardCharsets.US_ASCII);
        assertEquals("GTW35 Test;305441741;1.0.6", answer);
    }

    @Test
    public void aWrongUnlockAnswerIsRefused() {
        gateway.announceSerial(0x0BADCAFE);
        connectAndUnlock();
        assertEquals("failure", unlock.get());
    }
}
