package nl.peldevel.service_tool_async;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native side of ServiceToolLibJNI (libraries service_tool_async and
 * servicetoollib), bound under Robolectric through robolectric.properties. Naming this shadow makes
 * Robolectric instrument ServiceToolLibJNI, so its System.loadLibrary and swig_module_init do
 * nothing. Every call the app makes is handed on to SimulatedServiceToolLibrary; the proxy
 * life-cycle calls hand out pointers and record the registered handler proxies.
 */
@Implements(value = ServiceToolLibJNI.class, isInAndroidSdk = false)
public class ShadowServiceToolLibJNI {

    private static SimulatedServiceToolLibrary library = new SimulatedServiceToolLibrary();

    /** The simulated library of the current app instance. */
    public static SimulatedServiceToolLibrary library() {
        return library;
    }

    @Implementation
    protected static void swig_module_init() {
    }

    /** Each new app instance starts a fresh library with a disconnected gateway. */
    @Implementation
    protected static void initializeServiceTool() {
        library.shutdown();
        library = new SimulatedServiceToolLibrary();
    }

    @Implementation
    protected static void connectAsync(String json) {
        library.connect(json);
    }

    @Implementation
    protected static void identifyBoilerAsync(String json) {
        library.identify(json);
    }

    @Implementation
    protected static void loadDeviceConfigurationAsync(String json) {
        library.loadDeviceConfiguration(json);
    }

    @Implementation
    protected static void readAsync(String json) {
        library.read(json);
    }

    @Implementation
    protected static void writeAsync(String json) {
        library.write(json);
    }

    @Implementation
    protected static void commandAsync(String json) {
        library.command(json);
    }

    @Implementation
    protected static void disconnectAsync() {
        library.disconnect();
    }

    @Implementation
    protected static void retrieveDeviceConfigurationAsync(String json) {
        library.retrieveDeviceConfiguration(json);
    }

    @Implementation
    protected static String getViewModel(String deviceId) {
        return library.getViewModel(deviceId);
    }

    @Implementation
    protected static String getVersionInfo(String json) {
        return library.getVersionInfo(json);
    }

    @Implementation
    protected static boolean setDemoMode(boolean on) {
        return library.setDemoMode(on);
    }

    @Implementation
    protected static void abortTask() {
        library.abortTask();
    }

    @Implementation
    protected static void addDemoDataBlock(byte[] data) {
        library.addDemoDataBlock(data);
    }

    @Implementation
    protected static void addConfigurationBlock(byte[] data) {
        library.addConfigurationBlock(data);
    }

    @Implementation
    protected static void transferDirectChannelData(byte[] data, long index, long count) {
        library.transferDirectChannelData(data, index, count);
    }

    // TransferDirectChannelDataCallbackProxy
    @Implementation
    protected static long new_TransferDirectChannelDataCallbackProxy() {
        return library.newProxy();
    }

    @Implementation
    protected static void delete_TransferDirectChannelDataCallbackProxy(long cptr) {
    }

    @Implementation
    protected static void TransferDirectChannelDataCallbackProxy_director_connect(TransferDirectChannelDataCallbackProxy obj, long cptr, boolean memOwn, boolean weakGlobal) {
    }

    @Implementation
    protected static void TransferDirectChannelDataCallbackProxy_change_ownership(TransferDirectChannelDataCallbackProxy obj, long cptr, boolean takeOrRelease) {
    }

    @Implementation
    protected static void registerDirectChannelOnLibrary(long cptr, TransferDirectChannelDataCallbackProxy handler) {
        library.register(TransferDirectChannelDataCallbackProxy.class, handler);
    }

    // StatusReportHandlerProxy
    @Implementation
    protected static long new_StatusReportHandlerProxy() {
        return library.newProxy();
    }

    @Implementation
    protected static void delete_StatusReportHandlerProxy(long cptr) {
    }

    @Implementation
    protected static void StatusReportHandlerProxy_director_connect(StatusReportHandlerProxy obj, long cptr, boolean memOwn, boolean weakGlobal) {
    }

    @Implementation
    protected static void StatusReportHandlerProxy_change_ownership(StatusReportHandlerProxy obj, long cptr, boolean takeOrRelease) {
    }

    @Implementation
    protected static void registerStatusReportHandlerOnLibrary(long cptr, StatusReportHandlerProxy handler) {
        library.register(StatusReportHandlerProxy.class, handler);
    }

    // ResponseHandlerProxy
    @Implementation
    protected static long new_ResponseHandlerProxy() {
        return library.newProxy();
    }

    @Implementation
    protected static void delete_ResponseHandlerProxy(long cptr) {
    }

    @Implementation
    protected static void ResponseHandlerProxy_director_connect(ResponseHandlerProxy obj, long cptr, boolean memOwn, boolean weakGlobal) {
    }

    @Implementation
    protected static void ResponseHandlerProxy_change_ownership(ResponseHandlerProxy obj, long cptr, boolean takeOrRelease) {
    }

    @Implementation
    protected static void registerResponseHandlerOnLibrary(long cptr, ResponseHandlerProxy handler) {
        library.register(ResponseHandlerProxy.class, handler);
    }

    // IsDemoModeEnabledHandlerProxy
    @Implementation
    protected static long new_IsDemoModeEnabledHandlerProxy() {
        return library.newProxy();
    }

    @Implementation
    protected static void delete_IsDemoModeEnabledHandlerProxy(long cptr) {
    }

    @Implementation
    protected static void IsDemoModeEnabledHandlerProxy_director_connect(IsDemoModeEnabledHandlerProxy obj, long cptr, boolean memOwn, boolean weakGlobal) {
    }

    @Implementation
    protected static void IsDemoModeEnabledHandlerProxy_change_ownership(IsDemoModeEnabledHandlerProxy obj, long cptr, boolean takeOrRelease) {
    }

    @Implementation
    protected static void registerIsDemoModeEnabledHandlerOnLibrary(long cptr, IsDemoModeEnabledHandlerProxy handler) {
        library.register(IsDemoModeEnabledHandlerProxy.class, handler);
    }

    // LogHandlerProxy
    @Implementation
    protected static long new_LogHandlerProxy() {
        return library.newProxy();
    }

    @Implementation
    protected static void delete_LogHandlerProxy(long cptr) {
    }

    @Implementation
    protected static void LogHandlerProxy_director_connect(LogHandlerProxy obj, long cptr, boolean memOwn, boolean weakGlobal) {
    }

    @Implementation
    protected static void LogHandlerProxy_change_ownership(LogHandlerProxy obj, long cptr, boolean takeOrRelease) {
    }

    @Implementation
    protected static void registerLogHandlerOnLibrary(long cptr, LogHandlerProxy handler, long logLevel) {
        library.register(LogHandlerProxy.class, handler);
        library.setLogLevel((int) logLevel);
    }

    // PushDeviceConfigurationHandlerProxy
    @Implementation
    protected static long new_PushDeviceConfigurationHandlerProxy() {
        return library.newProxy();
    }

    @Implementation
    protected static void delete_PushDeviceConfigurationHandlerProxy(long cptr) {
    }

    @Implementation
    protected static void PushDeviceConfigurationHandlerProxy_director_connect(PushDeviceConfigurationHandlerProxy obj, long cptr, boolean memOwn, boolean weakGlobal) {
    }

    @Implementation
    protected static void PushDeviceConfigurationHandlerProxy_change_ownership(PushDeviceConfigurationHandlerProxy obj, long cptr, boolean takeOrRelease) {
    }

    @Implementation
    protected static void registerPushDeviceConfigurationHandlerOnLibrary(long cptr, PushDeviceConfigurationHandlerProxy handler) {
        library.register(PushDeviceConfigurationHandlerProxy.class, handler);
    }

    // MessageReportHandlerProxy
    @Implementation
    protected static long new_MessageReportHandlerProxy() {
        return library.newProxy();
    }

    @Implementation
    protected static void delete_MessageReportHandlerProxy(long cptr) {
    }

    @Implementation
    protected static void MessageReportHandlerProxy_director_connect(MessageReportHandlerProxy obj, long cptr, boolean memOwn, boolean weakGlobal) {
    }

    @Implementation
    protected static void MessageReportHandlerProxy_change_ownership(MessageReportHandlerProxy obj, long cptr, boolean takeOrRelease) {
    }

    @Implementation
    protected static void registerMessageReportHandlerOnLibrary(long cptr, MessageReportHandlerProxy handler) {
        library.register(MessageReportHandlerProxy.class, handler);
    }

    // PushDeviceCommandosConfigurationHandlerProxy
    @Implementation
    protected static long new_PushDeviceCommandosConfigurationHandlerProxy() {
        return library.newProxy();
    }

    @Implementation
    protected static void delete_PushDeviceCommandosConfigurationHandlerProxy(long cptr) {
    }

    @Implementation
    protected static void PushDeviceCommandosConfigurationHandlerProxy_director_connect(PushDeviceCommandosConfigurationHandlerProxy obj, long cptr, boolean memOwn, boolean weakGlobal) {
    }

    @Implementation
    protected static void PushDeviceCommandosConfigurationHandlerProxy_change_ownership(PushDeviceCommandosConfigurationHandlerProxy obj, long cptr, boolean takeOrRelease) {
    }

    @Implementation
    protected static void registerPushDeviceCommandosConfigurationHandlerOnLibrary(long cptr, PushDeviceCommandosConfigurationHandlerProxy handler) {
        library.register(PushDeviceCommandosConfigurationHandlerProxy.class, handler);
    }

    // PushDeviceDatapointsConfigurationHandlerProxy
    @Implementation
    protected static long new_PushDeviceDatapointsConfigurationHandlerProxy() {
        return library.newProxy();
    }

    @Implementation
    protected static void delete_PushDeviceDatapointsConfigurationHandlerProxy(long cptr) {
    }

    @Implementation
    protected static void PushDeviceDatapointsConfigurationHandlerProxy_director_connect(PushDeviceDatapointsConfigurationHandlerProxy obj, long cptr, boolean memOwn, boolean weakGlobal) {
    }

    @Implementation
    protected static void PushDeviceDatapointsConfigurationHandlerProxy_change_ownership(PushDeviceDatapointsConfigurationHandlerProxy obj, long cptr, boolean takeOrRelease) {
    }

    @Implementation
    protected static void registerPushDeviceDatapointsConfigurationHandlerOnLibrary(long cptr, PushDeviceDatapointsConfigurationHandlerProxy handler) {
        library.register(PushDeviceDatapointsConfigurationHandlerProxy.class, handler);
    }

    // PushDemodataHandlerProxy
    @Implementation
    protected static long new_PushDemodataHandlerProxy() {
        return library.newProxy();
    }

    @Implementation
    protected static void delete_PushDemodataHandlerProxy(long cptr) {
    }

    @Implementation
    protected static void PushDemodataHandlerProxy_director_connect(PushDemodataHandlerProxy obj, long cptr, boolean memOwn, boolean weakGlobal) {
    }

    @Implementation
    protected static void PushDemodataHandlerProxy_change_ownership(PushDemodataHandlerProxy obj, long cptr, boolean takeOrRelease) {
    }

    @Implementation
    protected static void registerPushDemodataHandlerOnLibrary(long cptr, PushDemodataHandlerProxy handler) {
        library.register(PushDemodataHandlerProxy.class, handler);
    }

    // PushOBDConfigurationHandlerProxy
    @Implementation
    protected static long new_PushOBDConfigurationHandlerProxy() {
        return library.newProxy();
    }

    @Implementation
    protected static void delete_PushOBDConfigurationHandlerProxy(long cptr) {
    }

    @Implementation
    protected static void PushOBDConfigurationHandlerProxy_director_connect(PushOBDConfigurationHandlerProxy obj, long cptr, boolean memOwn, boolean weakGlobal) {
    }

    @Implementation
    protected static void PushOBDConfigurationHandlerProxy_change_ownership(PushOBDConfigurationHandlerProxy obj, long cptr, boolean takeOrRelease) {
    }

    @Implementation
    protected static void registerPushOBDConfigurationHandlerOnLibrary(long cptr, PushOBDConfigurationHandlerProxy handler) {
        library.register(PushOBDConfigurationHandlerProxy.class, handler);
    }

    // PushCachedConfigurationHandlerProxy
    @Implementation
    protected static long new_PushCachedConfigurationHandlerProxy() {
        return library.newProxy();
    }

    @Implementation
    protected static void delete_PushCachedConfigurationHandlerProxy(long cptr) {
    }

    @Implementation
    protected static void PushCachedConfigurationHandlerProxy_director_connect(PushCachedConfigurationHandlerProxy obj, long cptr, boolean memOwn, boolean weakGlobal) {
    }

    @Implementation
    protected static void PushCachedConfigurationHandlerProxy_change_ownership(PushCachedConfigurationHandlerProxy obj, long cptr, boolean takeOrRelease) {
    }

    @Implementation
    protected static void registerPushCachedConfigurationHandlerOnLibrary(long cptr, PushCachedConfigurationHandlerProxy handler) {
        library.register(PushCachedConfigurationHandlerProxy.class, handler);
    }

    // CacheConfigurationDataCallbackProxy
    @Implementation
    protected static long new_CacheConfigurationDataCallbackProxy() {
        return library.newProxy();
    }

    @Implementation
    protected static void delete_CacheConfigurationDataCallbackProxy(long cptr) {
    }

    @Implementation
    protected static void CacheConfigurationDataCallbackProxy_director_connect(CacheConfigurationDataCallbackProxy obj, long cptr, boolean memOwn, boolean weakGlobal) {
    }

    @Implementation
    protected static void CacheConfigurationDataCallbackProxy_change_ownership(CacheConfigurationDataCallbackProxy obj, long cptr, boolean takeOrRelease) {
    }

    @Implementation
    protected static void registerCacheConfigurationDataCallbackOnLibrary(long cptr, CacheConfigurationDataCallbackProxy handler) {
        library.register(CacheConfigurationDataCallbackProxy.class, handler);
    }

    // RetrieveConfigurationDataCallbackProxy
    @Implementation
    protected static long new_RetrieveConfigurationDataCallbackProxy() {
        return library.newProxy();
    }

    @Implementation
    protected static void delete_RetrieveConfigurationDataCallbackProxy(long cptr) {
    }

    @Implementation
    protected static void RetrieveConfigurationDataCallbackProxy_director_connect(RetrieveConfigurationDataCallbackProxy obj, long cptr, boolean memOwn, boolean weakGlobal) {
    }

    @Implementation
    protected static void RetrieveConfigurationDataCallbackProxy_change_ownership(RetrieveConfigurationDataCallbackProxy obj, long cptr, boolean takeOrRelease) {
    }

    @Implementation
    protected static void registerRetrieveConfigurationDataCallbackOnLibrary(long cptr, RetrieveConfigurationDataCallbackProxy handler) {
        library.register(RetrieveConfigurationDataCallbackProxy.class, handler);
    }
}
