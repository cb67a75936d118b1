/*
 * Holds at most one listener and forwards each notifyListener call to it; with no listener set, or
 * after clearListener, the notification is dropped.
 */
package nl.peldevel.servicetoolapp.bridge;

public class Notifier {

    Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    public void notifyListener() {
        Listener listener = this.listener;
        if (listener != null) {
            listener.onEvent();
        }
    }

    public interface Listener {
        void onEvent();
    }
}
