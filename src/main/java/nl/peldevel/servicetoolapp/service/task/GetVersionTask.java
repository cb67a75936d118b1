/*
 * Asks the library for its version info and passes the OBD and library version strings to the
 * callback. It lists ALL, so it is allowed in any state.
 */
package nl.peldevel.servicetoolapp.service.task;

import java.util.Collections;
import java.util.Set;

import nl.peldevel.servicetoolapp.bridge.ServiceToolApi;
import nl.peldevel.servicetoolapp.bridge.StateListener.State;
import nl.peldevel.servicetoolapp.protocol.util.RequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVersionTask implements Task {

    /**
     * Must be non-null, because execute calls it without a check once both keys are read.
     */
    VersionCallback listener;

    public GetVersionTask(VersionCallback listener) {

        this.listener = listener;
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    public void execute(ServiceToolApi connection) throws JSONException {
        // The version comes back directly as a JSON string, without awaitResponse. Both
        // "OBDVersion" and "libraryVersion" must be present, or getString throws JSONException.
        String version = connection.getVersionInfo(RequestBuilder.versionRequest().toString());
        JSONObject json = new JSONObject(version);
        listener.onVersion(json.getString("OBDVersion"), json.getString("libraryVersion"));
    }


    @Override
    public Set<State> getAllowedStates() {
        // Returns an immutable set with one element, the ALL wildcard, which
        // ConnectionState.isAllowedIn accepts in every state.
        return Collections.singleton(State.ALL);
    }

    public interface VersionCallback {
        void onVersion(String obdVersion, String libraryVersion);
    }
}
