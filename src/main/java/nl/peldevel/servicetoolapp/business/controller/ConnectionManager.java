package nl.peldevel.servicetoolapp.business.controller;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.data.ConnectionState;

import timber.log.Timber;

/**
 * The ConnectionManager controls the connection state of a connection between the Service Tool app and a device.
 */
public class ConnectionManager implements ConnectionManagerListener {
    /**
     * 30 s in milliseconds before a Bluetooth connection stuck in NO_GATEWAY times out.
     */
    private final int BLE_TIMEROUT_TIMER = 30*1000;
    /**
     * 120 s in milliseconds before a missing view model times out.
     */
    private final int VIEWMODEL_TIMEROUT_TIMER = 120*1000;
    /**
     * Must be set through setController before any connection call, since every path dereferences
     * it.
     */
    private Controller m_controller;
    /**
     * Set when a failure happens offline; connectionRestored consumes it.
     */
    private boolean shouldRestartConnection = false;
    private ConnectionState m_connectionState;
    private HashSet<TimeOutListener> m_timeOutListeners;
    private Handler m_viewModelTimer;
    private Handler m_BLETimer;
    /**
     * True only from openConnection in Bluetooth mode until closeConnection; the BLE timer starts
     * only while it is true.
     */
    private boolean m_connectionWithBLEActive;

    /**
     * Constructor for ConnectionManager.
     */
    public ConnectionManager() {
        m_connectionState = new ConnectionState();
        m_timeOutListeners = new HashSet<>();
    }

    /**
     * Function to open a connection.
     * Marks the BLE connection as active when in Bluetooth mode and asks the Controller
     * to discover a device.
     */
    public void openConnection() {
        // The flag is set before discovery so that a NO_GATEWAY update during discovery starts the
        // BLE timer.
        if (MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.BLUETOOTH_MODE)) {
            m_connectionWithBLEActive = true;
        }
        m_controller.discoverDevice();
    }

    /**
     * Function to stop and empty the request queue and to abort a task when needed.
     * Ask the Controller to deactivate the request queue and to empty the request queue.
     */
    public void closeConnection() {
        // Cleared first so the NO_GATEWAY update sent below disables the BLE timer instead of
        // starting it.
        m_connectionWithBLEActive = false;
        closeConnection(m_connectionState.hasPreviousDevice(), ConnectionState.StateOfConnection.NO_GATEWAY);
    }

    /**
     * Receive a new connectionState.
     * A NO_VIEW_MODEL state is ignored while CONNECTED.
     * Restart the connection only when the connection state has been CONNECTED and
     * it's no longer connected; otherwise notify the Controller that the connection
     * state has changed.
     *
     * @param connectionState The newly received connection state.
     */
    public void newConnectionState(ConnectionState connectionState) {
        // A NO_VIEW_MODEL report while CONNECTED is dropped, leaving m_connectionState unchanged.
        if (m_connectionState.currentState().equals(ConnectionState.StateOfConnection.CONNECTED) &&
                (connectionState.currentState().equals(ConnectionState.StateOfConnection.NO_VIEW_MODEL)))
             {
            //We don't want to reset any connection if the view model is not loaded.
        } else if (m_connectionState.currentState().equals(ConnectionState.StateOfConnection.CONNECTED) &&
                !connectionState.currentState().equals(ConnectionState.StateOfConnection.CONNECTED)) {
            // Any other drop from CONNECTED tears down and rediscovers, with the new state as the
            // restart state.
            m_connectionState = connectionState;
            restartConnection(m_connectionState.hasPreviousDevice(), m_connectionState.currentState());
        } else {
            m_connectionState = connectionState;
            m_controller.connectionStateChanged(m_connectionState);

            sendConnectionUpdate();
        }
    }

    /**
     * Function to start fetching values once a device has been connected.
     */
    public void didLoadViewModel() {
        // Repeated calls are harmless: the queue starts only on the first transition to CONNECTED.
        if (!m_connectionState.currentState().equals(ConnectionState.StateOfConnection.CONNECTED)) {
            m_connectionState.setConnectionState(ConnectionState.StateOfConnection.CONNECTED);
            m_controller.startRequestQueue();
            m_controller.connectionStateChanged(m_connectionState);
            sendConnectionUpdate();
        }
    }

    /**
     * Function to disable the request queue and try to rediscover a device.
     * When connected, or when an internet connection is available, the connection is restarted.
     * Otherwise the connection is restarted once it has been restored.
     *
     * @param string Reason why the connection has failed.
     */
    public void boilerConnectionFailedBecause(String string) {
        if (m_connectionState.currentState().equals(ConnectionState.StateOfConnection.CONNECTED)) {
            // While connected, a failure always restarts with NO_DEVICE and a previous device
            // marked.
            restartConnection(true, ConnectionState.StateOfConnection.NO_DEVICE);
        } else {
            if (MainApplication.getMainApplication().hasInternetConnection()) {
                restartConnection(true, m_connectionState.currentState());
            } else {
                // Offline, the restart is deferred until connectionRestored instead of discovering
                // without a network.
                shouldRestartConnection = true;
            }
        }
    }

    /**
     * Called when a connection has been restored; restarts the connection if a restart is pending.
     */
    @Override
    public void connectionRestored() {
        if (shouldRestartConnection) {
            shouldRestartConnection = false;
            restartConnection(true, m_connectionState.currentState());
        }
    }

    /**
     * Function to indicate that the device has changed and we should restart the connection
     * with a newly found device.
     */
    public void deviceHasChanged() {
        restartConnection(false, ConnectionState.StateOfConnection.NO_DEVICE);
    }

    /**
     * Send a ConnectionUpdate to the Controller when the m_connectionState has changed.
     * And depending on the current m_connectionState the appropriate timers will be started and stopped.
     */
    public void sendConnectionUpdate() {
        if (m_connectionWithBLEActive && m_connectionState.currentState() == ConnectionState.StateOfConnection.NO_GATEWAY) {
            startBLEConnectionTimer();
        } else {
            disableBLEConnectionTimer();
        }
        // Only CONNECTED cancels the view-model timer; other states leave it running.
        if (m_connectionState.currentState() == ConnectionState.StateOfConnection.NO_VIEW_MODEL) {
            startNoViewModelTimer();
        } else if (m_connectionState.currentState() == ConnectionState.StateOfConnection.CONNECTED) {
            disableNoViewModelTimer();
        }
        m_controller.connectionUpdate(m_connectionState);
    }

    /**
     * Returns the current connection state.
     */
    public ConnectionState getCurrentConnectionState() {
        return m_connectionState;
    }

    /**
     * Function to indicate that the user level has changed.
     * Abort the current task and search for the device again.
     */
    public void newUserlevel() {
        m_controller.abortCurrentTask();
        m_controller.discoverDevice();
    }

    /**
     * Function to stop and empty the request queue and to abort a task.
     *
     * @param previousDeviceExists Whether a previous device exists.
     * @param stateOfConnection The state of connection to set.
     */
    private void closeConnection(boolean previousDeviceExists, ConnectionState.StateOfConnection stateOfConnection) {
        m_connectionState.setHasPreviousDevice(previousDeviceExists);
        m_connectionState.setConnectionState(stateOfConnection);

        m_controller.stopRequestQueue();
        m_controller.emptyRequestQueue();
        m_controller.abortCurrentTask();

        m_controller.connectionStateChanged(m_connectionState);

        sendConnectionUpdate();
    }

    /**
     * Function to stop and empty the request queue and to abort a task and reconnect.
     *
     * @param previousDeviceExists Whether a previous device exists.
     * @param stateOfConnection The state of connection to set.
     */
    private void restartConnection(boolean previousDeviceExists, ConnectionState.StateOfConnection stateOfConnection) {
        // Rediscovery begins only after the queue is stopped, emptied and the new state reported.
        closeConnection(previousDeviceExists, stateOfConnection);
        m_controller.discoverDevice();
    }

    @SuppressWarnings("unused")
    public void setController(Controller controller)
    {
        m_controller = controller;
    }

    @SuppressWarnings("unused")
    public void addTimeOutListener(TimeOutListener listener) {
        m_timeOutListeners.add(listener);
    }

    @SuppressWarnings("unused")
    public void removeTimeOutListener(TimeOutListener listener) {
        m_timeOutListeners.remove(listener);
    }

    private void notifyBLETimeOutListeners() {
        // Listeners must not add or remove themselves inside the callback, or the HashSet
        // iteration throws ConcurrentModificationException.
        for (TimeOutListener listener : m_timeOutListeners) {
            listener.BLEConnectionTimedOut();
        }
    }

    private void notifyViewModelTimeOutListeners() {
        for (TimeOutListener listener : m_timeOutListeners) {
            listener.viewModelConnectionTimedOut();
        }
    }

    private void startNoViewModelTimer() {
        // A running timer is not restarted, so repeated NO_VIEW_MODEL updates keep the first
        // deadline.
        if (m_viewModelTimer == null) {
            m_viewModelTimer = new Handler(Looper.getMainLooper());
            // After firing, the Handler is cleared so a later NO_VIEW_MODEL update starts a new
            // timer.
            m_viewModelTimer.postDelayed(() -> {
                m_viewModelTimer = null;
                Timber.e("TIMEOUT TRIGGERED FOR VIEW MODEL!!");
                notifyViewModelTimeOutListeners();
            }, VIEWMODEL_TIMEROUT_TIMER);
        }
    }

    private void startBLEConnectionTimer() {
        if (m_BLETimer == null) {
            m_BLETimer = new Handler(Looper.getMainLooper());
            // On expiry, listeners are notified first, then the app switches to SUSPENDED_MODE.
            m_BLETimer.postDelayed(() -> {
                Timber.e("TIMEOUT TRIGGERED FOR BLE!!");
                notifyBLETimeOutListeners();
                MainApplication.getMainApplication().getAppModeController().gotoMode(AppModeController.ApplicationMode.SUSPENDED_MODE, null);
            }, BLE_TIMEROUT_TIMER);
        }
    }

    private void disableNoViewModelTimer() {
        if (m_viewModelTimer != null) {
            // Removes every pending callback on this Handler, then nulls it so the next start
            // creates a fresh one.
            m_viewModelTimer.removeCallbacksAndMessages(null);
            m_viewModelTimer = null;
        }
    }

    private void disableBLEConnectionTimer() {
        if (m_BLETimer != null) {
            m_BLETimer.removeCallbacksAndMessages(null);
            m_BLETimer = null;
        }
    }
}
