/*
 * Tests the BLE gateway flow: picking the connection type, scanning, choosing a gateway, unlocking
 * and reading the appliance, plus the failure paths. Before each test, gatewayInRange turns on the
 * adapter, the BLE feature, GPS and the Bluetooth and location permissions. It then advertises one
 * gateway and one unrelated device. Tests show the selection dialog on a bare FragmentActivity or
 * on MainActivity, and move time forward with SimulatedBleGateway.runUntil, which takes a
 * condition and a limit in milliseconds. Its boolean result is asserted wherever the condition
 * must come true. Most checks read state kept by the application: app mode, connection default and
 * the saved default gateway.
 */
package nl.peldevel.servicetoolapp.ui.settings.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import nl.peldevel.blegateway.SimulatedBleGateway;
import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.appmode.AppModeManager;
import nl.peldevel.servicetoolapp.model.BoilerStatus;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.util.devices.model.DeviceEntry;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * Choosing a BLE gateway in the device selection dialog and connecting through it, against the
 * stand-in gateway of stubs/ and the simulated service tool library behind the direct channel.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {

    private MainApplication app;
    /**
     * The gateway advertised for every test; tests read its unlocked, connected and refusal state.
     */
    private SimulatedBleGateway gateway;
    /**
     * Set either by openTheDeviceSelection or directly by the first test, together with devices
     * below.
     */
    private DialogFragment dialog;
    private ListView devices;

    @Before
    public void gatewayInRange() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // Bluetooth on, BLE support, GPS and the four permissions are set together; the first test
        // asserts that the scan text then does not begin with Missing:.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Advertised in every test; the wrong-unlock test changes the serial it announces before
        // connecting.
        gateway = new SimulatedBleGateway("C4:4F:33:12:AB:01", "GTW35 Test", 0x1234ABCD).advertise();
        // A second advertiser that is not a gateway, so a scan that lists exactly one entry shows
        // it was filtered out.
        SimulatedBleGateway.advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("5C:F3:70:00:00:01"), "Headset", 0x004C);
    }

    private void openTheDeviceSelection() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The second argument is passed as false; the dialog is shown under the tag
        // connection_dialog, the same tag the other tests look up.
        dialog = DeviceListFragment.createConnectionDialog(activity, false);
        dialog.show(activity.getSupportFragmentManager(), "connection_dialog");
        // The dialog's view appears only after the looper has run, so devices can be read only
        // once getView is non-null.
        SimulatedBleGateway.runUntil(() -> dialog.getView() != null, 2000);
        devices = dialog.getView().findViewById(R.id.devicesList);
    }

    @Test
    public void bluetoothChosenAsDefaultOpensTheScanWhichListsTheGatewayOnly() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ConnectionTypeFragment type = new ConnectionTypeFragment();
        type.show(activity.getSupportFragmentManager(), "connection_dialog");
        SimulatedBleGateway.runUntil(() -> type.getView() != null, 2000);
        ((RadioButton) type.getView().findViewById(R.id.radio_default)).setChecked(true);
        type.getView().findViewById(R.id.button_bluetooth).performClick();
        // The Bluetooth button replaces the type dialog under the same tag with the Bluetooth
        // device selection.
        assertTrue(SimulatedBleGateway.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("connection_dialog")
                instanceof SelectBluetoothDeviceFragment, 2000));
        assertEquals(AppModeManager.ConnectionDefault.BLUETOOTH, app.getAppModeManager().getConnectionDefault());
        dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("connection_dialog");
        SimulatedBleGateway.runUntil(() -> dialog.getView() != null, 2000);
        devices = dialog.getView().findViewById(R.id.devicesList);
        assertTrue(SimulatedBleGateway.runUntil(() -> devices.getCount() > 0, 5000));
        assertFalse(((TextView) dialog.getView().findViewById(R.id.scanText)).getText().toString().startsWith("Missing:"));
        // A condition that never holds just runs the scan for 1.5 seconds more, so a late result
        // for the second advertiser would show up before the count is checked.
        SimulatedBleGateway.runUntil(() -> false, 1500);
        assertEquals(1, devices.getCount());
        assertEquals("GTW35 Test", ((BluetoothDeviceAdapter.BluetoothDeviceItem) devices.getItemAtPosition(0)).getName());
    }

    @Test
    public void twoGatewaysWithTheSameNameAreBothListed() {
        // Same name as the gateway but a different address and serial; expecting two entries shows
        // the list does not merge by name.
        new SimulatedBleGateway("C4:4F:33:12:AB:02", "GTW35 Test", 0x1234ABCE).advertise();
        openTheDeviceSelection();
        assertTrue(SimulatedBleGateway.runUntil(() -> devices.getCount() == 2, 5000));
    }

    @Test
    public void deviceWithoutDemoDataIsListedForOfflineUseOnly() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DeviceListFragment list = new DeviceListFragment();
        list.show(activity.getSupportFragmentManager(), "device_list");
        SimulatedBleGateway.runUntil(() -> list.getView() != null, 2000);
        DeviceEntry device = new DeviceEntry();
        device.setName("No Demo Boiler");
        // The offline.mode property set to true makes the entry an OFFLINE item even without demo
        // data.
        device.getProperties().put("offline.mode", "true");
        list.onConfigsChanged(Collections.singletonMap("1", device));
        // Lets queued main-looper work run so the adapter holds the new entry before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        DeviceListAdapter items = (DeviceListAdapter) ((ListView) list.getView().findViewById(R.id.devicesList)).getAdapter();
        // The new entry is expected at the end of the list, after any items already shown.
        DeviceListAdapter.DeviceListItem last = items.getItem(items.getCount() - 1);
        assertEquals(ConnectionType.OFFLINE, last.getType());
        assertEquals("No Demo Boiler", last.getName());
    }

    @Test
    public void pickedGatewayBecomesTheDefaultIsUnlockedAndTheApplianceIsReadOverBluetooth() {
        openTheDeviceSelection();
        assertTrue(SimulatedBleGateway.runUntil(() -> devices.getCount() > 0, 5000));
        ((CheckBox) dialog.getView().findViewById(R.id.setAsDefault)).setChecked(true);
        // Position 0 is the gateway from gatewayInRange, because the other advertiser is not
        // listed.
        devices.performItemClick(null, 0, 0);
        // Twenty seconds covers connecting, unlocking and the first connected status.
        assertTrue(SimulatedBleGateway.runUntil(() -> app.getViewModelHub().getConnectionStatus().getState()
                == GatewayStatus.ConnectionState.CONNECTED, 20000));
        assertTrue(gateway.isUnlocked());
        assertEquals(AppModeManager.Mode.BLUETOOTH_MODE, app.getAppModeManager().getMode());
        // The same preference keys that the missing-default test fills in beforehand.
        assertEquals(gateway.getDevice().getAddress(), app.getSharedPreferences("Bluetoothdevice.preferences", Context.MODE_PRIVATE)
                .getString("Bluetoothdevice.preferences.device.default.address", null));

        // Asks the selected device for its status over the Bluetooth channel; the reply must bring
        // the device state to BOILERSTATE_LOCK.
        app.getDeviceConnectionController().sendValue(app.getDeviceSelectionController().getSelectedDevice().getDeviceId(), "status");
        assertTrue(SimulatedBleGateway.runUntil(() -> app.getViewModelHub().getDeviceState().getState()
                == BoilerStatus.BoilerState.BOILERSTATE_LOCK, 10000));
    }

    @Test
    public void bluetoothModeStillWithoutAGatewayAfterThirtySecondsSuspendsTheApp() {
        app.getAppModeManager().switchMode(AppModeManager.Mode.BLUETOOTH_MODE, null);
        // An empty status means no gateway, which is the case the suspend timer is for.
        app.getViewModelHub().acceptStatus(new GatewayStatus());
        // idleFor moves the main looper's clock forward without real waiting. At 29 seconds the
        // mode still holds, and one more second reaching 30 suspends the app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(AppModeManager.Mode.BLUETOOTH_MODE, app.getAppModeManager().getMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AppModeManager.Mode.SUSPENDED_MODE, app.getAppModeManager().getMode());
    }

    @Test
    public void wrongUnlockAnswerIsRefusedAndTheLinkDropped() {
        // Announcing another serial makes the unlock answer fail for this gateway.
        gateway.announceSerial(0x0BADCAFE);
        openTheDeviceSelection();
        assertTrue(SimulatedBleGateway.runUntil(() -> devices.getCount() > 0, 5000));
        devices.performItemClick(null, 0, 0);
        // Both one refusal and a dropped link are needed before going on.
        assertTrue(SimulatedBleGateway.runUntil(() -> gateway.getRefusals() == 1 && !gateway.isConnected(), 10000));
        // A never-true condition just lets follow-up work run for a second before the mode and
        // link are checked.
        SimulatedBleGateway.runUntil(() -> false, 1000);
        assertNotEquals(AppModeManager.Mode.BLUETOOTH_MODE, app.getAppModeManager().getMode());
        assertFalse(app.getBluetoothConnectionHandler().isConnected());
        // The device selection scans again: only a link that is connecting or connected holds it back.
        openTheDeviceSelection();
        assertTrue(SimulatedBleGateway.runUntil(() -> devices.getCount() > 0, 5000));
    }

    @Test
    public void missingDefaultGatewayFailsAndTheFailureDialogResetsTheConnectionChoice() {
        // Bluetooth default plus a saved address that nothing advertises, so starting MainActivity
        // tries that gateway and fails.
        app.getAppModeManager().setConnectionDefault(AppModeManager.ConnectionDefault.BLUETOOTH);
        app.getSharedPreferences("Bluetoothdevice.preferences", Context.MODE_PRIVATE).edit()
                .putString("Bluetoothdevice.preferences.device.default.address", "C4:4F:33:12:AB:09")
                .putString("Bluetoothdevice.preferences.device.default.name", "GTW35 Away").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The failure alert may take up to ten seconds to appear.
        assertTrue(SimulatedBleGateway.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SimulatedBleGateway.runUntil(() -> false, 500);
        // Pressing the positive button clears both the connection default and the saved address,
        // and shows the connection type dialog again.
        assertEquals(AppModeManager.ConnectionDefault.NONE, app.getAppModeManager().getConnectionDefault());
        assertNull(app.getSharedPreferences("Bluetoothdevice.preferences", Context.MODE_PRIVATE)
                .getString("Bluetoothdevice.preferences.device.default.address", null));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("connection_dialog") instanceof ConnectionTypeFragment);
    }

    @Test
    public void offlineDeviceOfTheDeviceListSwitchesToOfflineMode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The device list needs a connected Wi-Fi gateway first, so it holds entries to pick from.
        app.getAppModeManager().switchToWifiMode();
        assertTrue(SimulatedBleGateway.runUntil(() -> app.getViewModelHub().getConnectionStatus().getState()
                == GatewayStatus.ConnectionState.CONNECTED, 10000));
        DeviceListFragment list = new DeviceListFragment();
        list.show(activity.getSupportFragmentManager(), "device_list");
        SimulatedBleGateway.runUntil(() -> list.getView() != null, 2000);
        ListView items = list.getView().findViewById(R.id.devicesList);
        assertTrue(SimulatedBleGateway.runUntil(() -> items.getCount() > 0, 5000));
        // Ends as the index of the last OFFLINE item; stays -1 if the list has none.
        int offline = -1;
        for (int i = 0; i < items.getCount(); i++) {
            if (((DeviceListAdapter.DeviceListItem) items.getItemAtPosition(i)).getType() == ConnectionType.OFFLINE) offline = i;
        }
        String name = ((DeviceListAdapter.DeviceListItem) items.getItemAtPosition(offline)).getName();
        items.performItemClick(null, offline, 0);
        // Both offline mode and a connected status must hold before the selection is checked.
        assertTrue(SimulatedBleGateway.runUntil(() -> app.getAppModeManager().getMode() == AppModeManager.Mode.OFFLINE_MODE
                && app.getViewModelHub().getConnectionStatus().getState() == GatewayStatus.ConnectionState.CONNECTED, 10000));
        // Once settled, the app goes on with the offline device (the home screen shows it).
        SimulatedBleGateway.runUntil(() -> false, 2000);
        assertNotNull(app.getConfigurationProvider().getSelected());
        // The selected configuration must be the clicked offline device, compared by name.
        assertEquals(name, app.getConfigurationProvider().getSelected().getName());
    }
}
