/*
 * Operations for driving the service tool library: start asynchronous reads, writes, commands,
 * connections and configuration retrieval, then block on awaitResponse or awaitFullResponse for
 * the outcome. Direct-channel bytes go out through sendDirectChannelData and come back through the
 * registered DirectChannelListener.
 */
package nl.peldevel.servicetoolapp.bridge;

import nl.peldevel.servicetoolapp.protocol.util.StlReply;
import nl.peldevel.servicetoolapp.protocol.util.ValueReply;
import nl.peldevel.servicetoolapp.util.devices.model.DeviceEntry;

public interface ServiceToolApi {
    void registerLogHandler(int logLevel);

    void startRead(String xml);

    void startCommand(String xml);

    void disconnect();

    String getVersionInfo(String version);

    void startRetrieveConfiguration(String configurationData);

    void connect(String protocolStackIdentifier);

    void loadConfiguration(String uid);

    void sendDirectChannelData(byte[] data, long fragmentIndex, long numberOfFragments);

    void startWrite(String xml);

    void identifyBoiler(String discoverDevice);

    void setDemoMode(DeviceEntry device);

    void abort();

    void setDirectChannelListener(DirectChannelListener directChannelListener);

    String getViewModelRaw(String request);

    ValueReply awaitFullResponse();

    StlReply awaitResponse();

    String getViewModel(String modelUid);
}
