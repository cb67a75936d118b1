package nl.peldevel.servicetoolapp.trending.core;

import java.io.File;
import java.util.List;

/**
 * Callbacks arrive on TrendingManager's worker threads and on the thread calling stop, so
 * implementations cannot assume the UI thread.
 */
public interface TrendingListener {

    /**
     * Start
     */
    void onTrendingStarted();

    /**
     * Get's called when a TrendingManager requests some data to the current connection
     *
     * @param requestedMessages messages sent with current connection
     */
    void onRequest(List<String> requestedMessages);

    /**
     * Get's called when an error happens
     *  @param error error message
     */
    void onError(String error);

    /**
     * Stop
     */
    void onTrendingStopped();

    /**
     * Get's called when the exported trending file is ready
     * @param file trending related file
     */
    void onFileReady(File file);
}
