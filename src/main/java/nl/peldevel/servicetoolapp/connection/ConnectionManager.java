/*
 * Holds the gateway connection status in a GatewayStatus and forwards changes to a ViewModelHub,
 * which setViewModel must supply before any method that touches the session. A restart writes the
 * status, calls resumeSession, disconnectSession and stopSession, then calls pauseSession.
 * updateTimers keeps two main-looper timers in line with the state. One switches the app to
 * SUSPENDED_MODE after 30 s in NO_GATEWAY, but only once onBluetoothMode has set
 * waitingForGateway. The other notifies TimeoutListeners after 120 s in NO_VIEW_MODEL.
 */
package nl.peldevel.servicetoolapp.connection;

import android.os.Handler;
import android.os.Looper;

import timber.log.Timber;

import java.util.HashSet;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.appmode.AppModeManager;
import nl.peldevel.servicetoolapp.model.GatewayStatus;

public class ConnectionManager implements AutoConnectListener {

    /**
     * Non-null only while the suspend countdown is posted; cancelGatewayHandler nulls it so the
     * countdown can be armed again.
     */
    private Handler gatewayHandler;

    private Handler timeoutHandler;

    /**
     * Set by onBluetoothMode only in BLUETOOTH_MODE and cleared by onNoGateway; updateTimers arms
     * the suspend countdown only while it is true.
     */
    private boolean waitingForGateway;

    private final int restartDelayMs;

    private final int timeoutMs;

    /**
     * Set by connect when the state is not CONNECTED and Wi-Fi is down; onAutoConnect consumes it
     * once.
     */
    private boolean pendingConnect;

    private GatewayStatus state;

    private ViewModelHub viewModel;

    private HashSet<TimeoutListener> listeners;


    public ConnectionManager() {
        // 30000 ms is the 30 s suspend delay; 120000 ms is the 2 min view-model timeout.
        this.restartDelayMs = 30000;
        this.timeoutMs = 120000;
        this.pendingConnect = false;
        this.state = new GatewayStatus();
        this.listeners = new HashSet<TimeoutListener>();
    }

    /**
     * Writes the status into the current object, then cycles the session in this order: onViewModelTimeout,
     * disconnect, stop.
     */
    private void applyState(final boolean connected, GatewayStatus.ConnectionState connectionState) {

        this.state.setConnected(connected);
        this.state.setState(connectionState);
        // Neither updates timers nor notifies the view model of the new status; callers that need
        // this must do it themselves.
        viewModel.resumeSession();
        viewModel.disconnectSession();
        viewModel.stopSession();
    }

    private void cancelGatewayHandler(){
        if(gatewayHandler != null){
            // Passing null removes every pending runnable on this handler, so the posted mode
            // switch never fires.
            gatewayHandler.removeCallbacksAndMessages(null);
            gatewayHandler = null;
        }
    }

    private void cancelTimeout() {
        if(timeoutHandler != null){
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    private void onTimeout() {
        Timber.w("TIMEOUT TRIGGERED FOR VIEW MODEL!!");
        // Cleared before notifying so that a later startTimeout can arm a fresh 120 s timer.
        this.timeoutHandler = null;
        notifyListeners();
    }

    private void notifyListeners() {
        // Listeners must not add or remove themselves inside onViewModelTimeout, because the
        // HashSet iterator would throw ConcurrentModificationException.
        for (TimeoutListener listener : this.listeners) {
            listener.onViewModelTimeout();
        }
    }

    private void restartConnection(boolean connected, GatewayStatus.ConnectionState connectionState) {
        Timber.w("WARNING: RESTART CONNECTION IS CALLED!!!");
        applyState(connected, connectionState);
        viewModel.pauseSession();
    }

    /**
     * A Bluetooth connection still waiting in NO_GATEWAY after restartDelayMs suspends the app.
     */
    private void startGatewayHandler(){
        // Does nothing while a countdown is pending, so repeated calls never push the 30 s
        // deadline back.
        if(this.gatewayHandler == null){
            this.gatewayHandler = new Handler(Looper.getMainLooper());
            this.gatewayHandler.postDelayed(() -> MainApplication.getInstance().getAppModeManager()
                    .switchMode(AppModeManager.Mode.SUSPENDED_MODE, null), this.restartDelayMs);
        }
    }

    private void startTimeout() {
        if(this.timeoutHandler == null){
            this.timeoutHandler = new Handler(Looper.getMainLooper());
            this.timeoutHandler.postDelayed(ConnectionManager.this::onTimeout, this.timeoutMs);
        }
    }



    @Override
    public void onAutoConnect() {
        // Acts only when connect was deferred, keeping the current state but marking it connected.
        if(pendingConnect) {
            pendingConnect = false;
            restartConnection(true, this.state.getState());
        }
    }

    public void addListener(TimeoutListener listener) {
        this.listeners.add(listener);
    }

    public void connect(String name) {
        // A CONNECTED link is restarted as NO_DEVICE; with Wi-Fi up the current state is kept;
        // otherwise the restart waits for onAutoConnect.
        if(state.getState().equals(GatewayStatus.ConnectionState.CONNECTED)){
            restartConnection(true, GatewayStatus.ConnectionState.NO_DEVICE);
        }else if(MainApplication.getInstance().isWifiConnected()) {
            restartConnection(true, this.state.getState());
        }else{
            pendingConnect = true;
        }
    }
    public void onNoGateway() {
        // Cleared so later updateTimers calls cannot arm the suspend countdown, since applyState
        // does not call updateTimers.
        this.waitingForGateway = false;
        this.applyState(this.state.isConnected(), GatewayStatus.ConnectionState.NO_GATEWAY);
    }

    public void onDeviceLost() {
        this.restartConnection(false, GatewayStatus.ConnectionState.NO_DEVICE);
    }

    public void onConnected() {
        // The guard keeps repeated reports from firing duplicate updates and timer changes.
        if(!this.state.getState().equals(GatewayStatus.ConnectionState.CONNECTED)){
            this.state.setState(GatewayStatus.ConnectionState.CONNECTED);
            viewModel.onConnectionUpdate(this.state);
            updateTimers();
        }
    }

    public void disconnect() {
        Timber.d("execute disconnect!");
        viewModel.onConnectionUpdate(this.state);
        updateTimers();
        if(MainApplication.getInstance().getAppModeManager().getMode() != AppModeManager.Mode.BLUETOOTH_MODE) {
            MainApplication.getInstance().getBluetoothConnectionHandler().onUnlocked();
        }
    }

    public GatewayStatus getState() {
        return this.state;
    }

    public void setState(final GatewayStatus state) {
        // NO_VIEW_MODEL while CONNECTED is ignored. A move from CONNECTED to any other state
        // restarts the session instead of notifying. For example, CONNECTED to NO_GATEWAY adopts
        // the caller's object and then restarts with its values. Every other transition is stored,
        // reported and run through updateTimers.
        if(this.state.getState().equals(GatewayStatus.ConnectionState.CONNECTED) && state.getState().equals(GatewayStatus.ConnectionState.NO_VIEW_MODEL)){
            return;
        }
        if(this.state.getState().equals(GatewayStatus.ConnectionState.CONNECTED) &&
                !state.getState().equals(GatewayStatus.ConnectionState.CONNECTED)){
            this.state = state;
            this.restartConnection(state.isConnected(), this.state.getState());
        }else {
            this.state = state;
            viewModel.onConnectionUpdate(this.state);
            updateTimers();
        }
    }

    public void refresh() {
        MainApplication.getInstance().getDeviceConnectionController().resetConnection();
        // Each of the three modes restarts with NO_DEVICE and not connected; any other mode, or a
        // state other than CONNECTED, skips the restart.
        if (this.state.getState() == GatewayStatus.ConnectionState.CONNECTED) {
            AppModeManager.Mode mode = MainApplication.getInstance().getAppModeManager().getMode();
            if (mode == AppModeManager.Mode.BLUETOOTH_MODE) {
                this.restartConnection(false, GatewayStatus.ConnectionState.NO_DEVICE);
            } else if (mode == AppModeManager.Mode.WIFI_MODE) {
                this.restartConnection(false, GatewayStatus.ConnectionState.NO_DEVICE);
            } else if (mode == AppModeManager.Mode.DEMO_MODE) {
                this.restartConnection(false, GatewayStatus.ConnectionState.NO_DEVICE);
            }
        }
        // After the restart, which queues its own disconnect ahead of the reconnect; a disconnect
        // queued before it would be cleared by the restart and the reconnect refused.
        viewModel.disconnectSession();
    }

    public void onBluetoothMode() {
        if(MainApplication.getInstance().getAppModeManager().getMode().equals(AppModeManager.Mode.BLUETOOTH_MODE)) {
            waitingForGateway = true;
        }
        // Pauses in every mode; only the waiting flag depends on the mode.
        this.viewModel.pauseSession();
    }

    public void removeListener(TimeoutListener listener) {
        this.listeners.remove(listener);
    }

    public void updateTimers() {
        // Example: waiting and NO_GATEWAY arms the suspend countdown, and any other state cancels
        // it.
        if(this.waitingForGateway && this.state.getState() == GatewayStatus.ConnectionState.NO_GATEWAY) {
            startGatewayHandler();
        }else{
            cancelGatewayHandler();
        }

        // The view-model timeout is cancelled only by CONNECTED, so going from NO_VIEW_MODEL to
        // NO_DEVICE leaves the 120 s timer running.
        if(this.state.getState() == GatewayStatus.ConnectionState.NO_VIEW_MODEL){
            startTimeout();
        } else if(this.state.getState() == GatewayStatus.ConnectionState.CONNECTED) {
            cancelTimeout();
        }
        // Dispatched on every call, after the timers have been adjusted.
        viewModel.dispatchConnectionState(this.state);
    }

    public void setViewModel(ViewModelHub viewModel) {
        this.viewModel = viewModel;
    }
}
