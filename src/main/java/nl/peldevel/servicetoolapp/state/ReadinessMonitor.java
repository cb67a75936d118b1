/*
 * Tracks whether the hub's device has reported, using two flags. Each message report with
 * isReported true sets ready and notifies every listener, unless pause was called. onReset, or a
 * gateway state with firmware version 28 or higher, clears both flags.
 */
package nl.peldevel.servicetoolapp.state;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.connection.MessageReportListener;
import nl.peldevel.servicetoolapp.connection.ConnectionObserver;
import nl.peldevel.servicetoolapp.connection.ViewModelHub;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.model.MessageReport;

public class ReadinessMonitor implements ConnectionObserver, MessageReportListener {
    /**
     * A copy-on-write list, so listeners can be added or removed while a notification loop is
     * iterating.
     */
    private final List<ReadinessListener> listeners = new CopyOnWriteArrayList<>();
    private boolean ready = false;
    private boolean paused = false;
    private final ViewModelHub owner;

    public ReadinessMonitor(ViewModelHub owner) {
        this.owner = owner;
        // Registers itself with the hub, which then drives onMessageReport, onStateChanged and onReset.
        owner.addItemListener(this);
        owner.addMessageReportListener(this);
    }

    @Override
    public void onMessageReport() {
        MessageReport deviceInfo = this.owner.getMessageReport();
        if(deviceInfo == null)
            return;

        // Notification repeats on every qualifying report, not just the first, so listeners may be
        // called more than once.
        if(deviceInfo.isReported() && !paused) {
            ready = true;
            for(ReadinessListener listener : listeners) {
                listener.onReady();
            }
        }
    }

    public void pause() {
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public void onStateChanged(GatewayStatus state) {
        // A state without a firmware version leaves the flags as they are; version 27 also keeps
        // them, while 28 clears both.
        if(state.getFirmwareVersion() == null)
            return;

        if(state.getFirmwareVersion() >= 28) {
            ready = false;
            paused = false;
        }
    }

    public void removeListener(ReadinessListener listener) {
        listeners.remove(listener);
    }

    public void addListener(ReadinessListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onReset() {
        ready = false;
        paused = false;
    }
}
