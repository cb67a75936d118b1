/*
 * Callbacks for pushing raw bytes, messages, a title and lifecycle events (init, loaded, idle,
 * pause, reset, cleared, close) to a listener, plus item lists as string-keyed maps, optionally
 * with selected and expanded values.
 */
package nl.peldevel.servicetoolapp.content.network;

import java.util.List;
import java.util.Map;

public interface ViewDataListener {
    void onBytesReceived(byte[] bytes);

    void onReset();

    void onMessage(String state);

    void onInit();

    void onLoaded();

    void onItemsChanged(List<Map<String, Object>> items);

    void onIdle();

    void onCleared();

    void showItems(List<Map<String, Object>> items, String selected, String expanded);

    void onTitle(String title);

    void onListReady(List<Map<String, Object>> items);

    void onPause();

    void onClose();

    void onListChanged(List<Map<String, Object>> items);
}
