package nl.peldevel.servicetoolapp.business.controller;

import java.util.Set;

/**
 * Listener for changes in Trending or parameter data. Implementing classes will
 * contain the logic to handle these new values (e.g. update charts, tables,
 * etc.). Note that the implementing class itself is responsible for registering
 * itself.
 */
public interface TrendingListener {

    /**
     * The trending data has been updated.
     *
     * @param changedAttributes The IDs of the attributes that have been
     * updated.
     */
    void newTrendingData(final Set<String> changedAttributes);
}
