/*
 * Declares the Java side of a native service tool library: static native entry points for boiler,
 * firmware, configuration, demo-mode and version operations, plus the plumbing behind the callback
 * proxy classes. Java code calls the native methods directly. Native code calls back into Java
 * through the static SwigDirector_ methods, each of which forwards to an instance method of a
 * proxy such as StatusReportHandlerProxy, where a subclass override can take over. The static
 * initializer runs swig_module_init once, when the class is first initialized, so the native
 * library has to be loaded before any member of this class is used.
 */
package nl.peldevel.service_tool_async;

public class ServiceToolLibJNI {
    /**
     * JNI binds each native method by its exact name and parameter types. Renaming or re-typing
     * one, down to capitalization such as the lowercase d in PushDemodataHandlerProxy next to
     * registerPushDemoDataHandler, leaves it unbound, and its first call throws
     * UnsatisfiedLinkError.
     */
    public final static native void initializeServiceTool();
    public final static native void unloadServiceTool();
    /**
     * The Async operations return void, so the call itself gives Java nothing back. The handler
     * proxy types declared further down are the typed route by which native code reaches Java
     * afterwards. Each of these operations takes a single String as its only input.
     */
    public final static native void identifyBoilerAsync(java.lang.String jarg1);
    public final static native void discoverBoilerAsync(java.lang.String jarg1);
    public final static native void connectAsync(java.lang.String jarg1);
    public final static native void disconnectAsync();
    public final static native void readAsync(java.lang.String jarg1);
    public final static native void writeAsync(java.lang.String jarg1);
    /**
     * abortTask takes no argument, so its signature cannot say which task to stop; that choice is
     * left to the native side.
     */
    public final static native void abortTask();
    /**
     * Outside the proxy plumbing, only getVersionInfo, getViewModel, getLibVersion and setDemoMode
     * return a value straight to the caller; the rest report through callbacks or not at all.
     */
    public final static native String getVersionInfo(java.lang.String jarg1);
    public final static native void commandAsync(java.lang.String jarg1);
    public final static native void updateFirmwareAsync(java.lang.String jarg1);
    /**
     * updateFirmwareAsync, cancelUpdateFirmware, addFirmwareBlock and the prepare and finalize
     * calls below are separate entry points. Nothing in this class enforces an order between them,
     * so any sequencing rule lives in native code.
     */
    public final static native void cancelUpdateFirmware(java.lang.String jarg1);
    /**
     * The block operations (addFirmwareBlock, addConfigurationBlock, addDemoDataBlock) take a byte
     * array with no separate length argument. The block size is therefore whatever length the
     * array has, and binary data is not pushed through a String conversion.
     */
    public final static native void addFirmwareBlock(byte[] jarg1);
    public final static native String getViewModel(java.lang.String jarg1);
    public final static native void retrieveDeviceConfigurationAsync(java.lang.String jarg1);
    public final static native void loadDeviceConfigurationAsync(java.lang.String jarg1);
    public final static native void clearDeviceConfigurationAsync(java.lang.String jarg1);
    public final static native void addConfigurationBlock(byte[] jarg1);
    /**
     * setLogHandler takes two plain long values rather than a proxy object, so no Java object is
     * kept reachable by this call.
     */
    public final static native void setLogHandler(long jarg1, long jarg2);
    /**
     * setDemoMode is the only setter here that returns a result. It hands back a boolean whose
     * meaning is decided natively.
     */
    public final static native boolean setDemoMode(boolean jarg1);
    public final static native void addDemoDataBlock(byte[] jarg1);
    public final static native void prepareUpdateFirmwareAsync(java.lang.String jarg1);
    public final static native void prepareSystemForUpdateFirmwareAsync(java.lang.String jarg1);
    public final static native void finalizeUpdateFirmwareAsync(java.lang.String jarg1);
    /**
     * The parameters have the same byte[], long, long shape as
     * TransferDirectChannelDataCallbackProxy.onTransferDirectChannelData, whose parameters are
     * named data, offset and totalLength.
     */
    public final static native void transferDirectChannelData(byte[] jarg1, long jarg2, long jarg3);
    public final static native String getLibVersion();
    /**
     * Each callback type below uses the same set of entry points. new_ returns the address of a
     * fresh native object as a long, and delete_ takes that address back. director_connect binds a
     * Java instance to the native object, change_ownership moves responsibility for freeing it,
     * and the on... method invokes the native side of the callback. The register... calls hand the
     * address to the library.
     */
    public final static native long new_TransferDirectChannelDataCallbackProxy();
    public final static native void delete_TransferDirectChannelDataCallbackProxy(long jarg1);
    /**
     * Passing the Java object alongside its address keeps it strongly reachable for the whole
     * native call. Its finalize() therefore cannot run delete() on the same native object while
     * this call is in progress.
     */
    public final static native void registerDirectChannelOnLibrary(long jarg1, TransferDirectChannelDataCallbackProxy jarg1_);
    /**
     * obj is the Java instance to bind and cptr the address from new_. StatusReportHandlerProxy
     * and TransferDirectChannelDataCallbackProxy both pass true for mem_own and weak_global from
     * their public constructors.
     */
    public final static native void TransferDirectChannelDataCallbackProxy_director_connect(TransferDirectChannelDataCallbackProxy obj, long cptr, boolean mem_own, boolean weak_global);
    /**
     * take_or_release is true when called from swigTakeOwnership and false from
     * swigReleaseOwnership; the Java-side swigCMemOwn flag is set to match just before this call.
     */
    public final static native void TransferDirectChannelDataCallbackProxy_change_ownership(TransferDirectChannelDataCallbackProxy obj, long cptr, boolean take_or_release);
    /**
     * Called by the proxy's own instance method with its address and itself. This is the
     * Java-to-native direction, the reverse of the SwigDirector_ up-calls further down.
     */
    public final static native void TransferDirectChannelDataCallbackProxy_onTransferDirectChannelData(long jarg1, TransferDirectChannelDataCallbackProxy jarg1_, byte[] jarg2, long jarg3, long jarg4);
    /**
     * Only the address is passed, so nothing here keeps the Java proxy alive. If the proxy still
     * owns its native object, its finalize() calls delete() once the proxy becomes unreachable, so
     * the caller has to hold a reference for as long as the registration is needed.
     */
    public final static native void registerDirectChannel(long jarg1);
    public final static native long new_StatusReportHandlerProxy();
    public final static native void delete_StatusReportHandlerProxy(long jarg1);
    public final static native void registerStatusReportHandlerOnLibrary(long jarg1, StatusReportHandlerProxy jarg1_);
    public final static native void StatusReportHandlerProxy_director_connect(StatusReportHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
    public final static native void StatusReportHandlerProxy_change_ownership(StatusReportHandlerProxy obj, long cptr, boolean take_or_release);
    /**
     * Status report, response, log, message report and cached configuration callbacks each carry a
     * single String from native code to Java.
     */
    public final static native void StatusReportHandlerProxy_onStatusReport(long jarg1, StatusReportHandlerProxy jarg1_, java.lang.String jarg2);
    public final static native void registerStatusReportHandler(long jarg1);
    public final static native long new_ResponseHandlerProxy();
    public final static native void delete_ResponseHandlerProxy(long jarg1);
    public final static native void registerResponseHandlerOnLibrary(long jarg1, ResponseHandlerProxy jarg1_);
    public final static native void ResponseHandlerProxy_director_connect(ResponseHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
    public final static native void ResponseHandlerProxy_change_ownership(ResponseHandlerProxy obj, long cptr, boolean take_or_release);
    /**
     * Same pattern as the status report handler: the String payload is forwarded unchanged into
     * the proxy's onResponse.
     */
    public final static native void ResponseHandlerProxy_onResponse(long jarg1, ResponseHandlerProxy jarg1_, java.lang.String jarg2);
    public final static native void registerResponseHandler(long jarg1);
    public final static native long new_IsDemoModeEnabledHandlerProxy();
    public final static native void delete_IsDemoModeEnabledHandlerProxy(long jarg1);
    public final static native void registerIsDemoModeEnabledHandlerOnLibrary(long jarg1, IsDemoModeEnabledHandlerProxy jarg1_);
    public final static native void IsDemoModeEnabledHandlerProxy_director_connect(IsDemoModeEnabledHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
    public final static native void IsDemoModeEnabledHandlerProxy_change_ownership(IsDemoModeEnabledHandlerProxy obj, long cptr, boolean take_or_release);
    /**
     * The only callback that returns a value: the Java short produced by onIsDemoModeEnabled
     * travels back through this path to native code, so anything wider than 16 bits cannot be
     * expressed.
     */
    public final static native short IsDemoModeEnabledHandlerProxy_onIsDemoModeEnabled(long jarg1, IsDemoModeEnabledHandlerProxy jarg1_);
    public final static native void registerIsDemoModeEnabledHandler(long jarg1);
    public final static native long new_LogHandlerProxy();
    public final static native void delete_LogHandlerProxy(long jarg1);
    /**
     * Unlike the other handler types, the log handler's library registration takes an extra long
     * next to the address and object. There is also no address-only register call for it in this
     * class.
     */
    public final static native void registerLogHandlerOnLibrary(long jarg1, LogHandlerProxy jarg1_, long jarg2);
    public final static native void LogHandlerProxy_director_connect(LogHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
    public final static native void LogHandlerProxy_change_ownership(LogHandlerProxy obj, long cptr, boolean take_or_release);
    public final static native void LogHandlerProxy_onLogMessage(long jarg1, LogHandlerProxy jarg1_, java.lang.String jarg2);
    public final static native long new_PushDeviceConfigurationHandlerProxy();
    public final static native void delete_PushDeviceConfigurationHandlerProxy(long jarg1);
    public final static native void PushDeviceConfigurationHandlerProxy_director_connect(PushDeviceConfigurationHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
    public final static native void PushDeviceConfigurationHandlerProxy_change_ownership(PushDeviceConfigurationHandlerProxy obj, long cptr, boolean take_or_release);
    /**
     * The device, commandos and datapoints configuration callbacks share one signature of four
     * ints followed by a short, and each is forwarded unchanged by its SwigDirector_ method.
     */
    public final static native void PushDeviceConfigurationHandlerProxy_onPushDeviceConfiguration(long jarg1, PushDeviceConfigurationHandlerProxy jarg1_, int jarg2, int jarg3, int jarg4, int jarg5, short jarg6);
    public final static native void registerPushDeviceConfigurationHandlerOnLibrary(long jarg1, PushDeviceConfigurationHandlerProxy jarg1_);
    public final static native void registerPushDeviceConfigurationHandler(long jarg1);
    public final static native long new_MessageReportHandlerProxy();
    public final static native void delete_MessageReportHandlerProxy(long jarg1);
    public final static native void MessageReportHandlerProxy_director_connect(MessageReportHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
    public final static native void MessageReportHandlerProxy_change_ownership(MessageReportHandlerProxy obj, long cptr, boolean take_or_release);
    public final static native void MessageReportHandlerProxy_onMessageReport(long jarg1, MessageReportHandlerProxy jarg1_, java.lang.String jarg2);
    public final static native void registerMessageReportHandlerOnLibrary(long jarg1, MessageReportHandlerProxy jarg1_);
    public final static native void registerMessageReportHandler(long jarg1);
    /**
     * registerConfigurationCache and registerConfigurationRetrieval take a bare address and no
     * Java object, so, as with the other address-only register calls, the Java proxy's lifetime is
     * the caller's responsibility.
     */
    public final static native void registerConfigurationCache(long jarg1);
    public final static native void registerConfigurationRetrieval(long jarg1);
    public final static native long new_PushDeviceCommandosConfigurationHandlerProxy();
    public final static native void delete_PushDeviceCommandosConfigurationHandlerProxy(long jarg1);
    public final static native void PushDeviceCommandosConfigurationHandlerProxy_director_connect(PushDeviceCommandosConfigurationHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
    public final static native void PushDeviceCommandosConfigurationHandlerProxy_change_ownership(PushDeviceCommandosConfigurationHandlerProxy obj, long cptr, boolean take_or_release);
    public final static native void PushDeviceCommandosConfigurationHandlerProxy_onPushDeviceCommandosConfiguration(long jarg1, PushDeviceCommandosConfigurationHandlerProxy jarg1_, int jarg2, int jarg3, int jarg4, int jarg5, short jarg6);
    public final static native void registerPushDeviceCommandosConfigurationHandlerOnLibrary(long jarg1, PushDeviceCommandosConfigurationHandlerProxy jarg1_);
    public final static native void registerPushDeviceCommandosConfigurationHandler(long jarg1);
    public final static native long new_PushDeviceDatapointsConfigurationHandlerProxy();
    public final static native void delete_PushDeviceDatapointsConfigurationHandlerProxy(long jarg1);
    public final static native void PushDeviceDatapointsConfigurationHandlerProxy_director_connect(PushDeviceDatapointsConfigurationHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
    public final static native void PushDeviceDatapointsConfigurationHandlerProxy_change_ownership(PushDeviceDatapointsConfigurationHandlerProxy obj, long cptr, boolean take_or_release);
    public final static native void PushDeviceDatapointsConfigurationHandlerProxy_onPushDeviceDatapointsConfiguration(long jarg1, PushDeviceDatapointsConfigurationHandlerProxy jarg1_, int jarg2, int jarg3, int jarg4, int jarg5, short jarg6);
    public final static native void registerPushDeviceDatapointsConfigurationHandlerOnLibrary(long jarg1, PushDeviceDatapointsConfigurationHandlerProxy jarg1_);
    public final static native void registerPushDeviceDatapointsConfigurationHandler(long jarg1);
    public final static native long new_PushDemodataHandlerProxy();
    public final static native void delete_PushDemodataHandlerProxy(long jarg1);
    public final static native void PushDemodataHandlerProxy_director_connect(PushDemodataHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
    public final static native void PushDemodataHandlerProxy_change_ownership(PushDemodataHandlerProxy obj, long cptr, boolean take_or_release);
    /**
     * The demo data and OBD configuration callbacks carry no payload; they only signal an event.
     */
    public final static native void PushDemodataHandlerProxy_onPushDemodata(long jarg1, PushDemodataHandlerProxy jarg1_);
    public final static native void registerPushDemodataHandlerOnLibrary(long jarg1, PushDemodataHandlerProxy jarg1_);
    /**
     * Note the capital D here against PushDemodataHandlerProxy in the other names; both spellings
     * must stay exactly as declared for JNI to bind them.
     */
    public final static native void registerPushDemoDataHandler(long jarg1);
    public final static native long new_PushOBDConfigurationHandlerProxy();
    public final static native void delete_PushOBDConfigurationHandlerProxy(long jarg1);
    public final static native void PushOBDConfigurationHandlerProxy_director_connect(PushOBDConfigurationHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
    public final static native void PushOBDConfigurationHandlerProxy_change_ownership(PushOBDConfigurationHandlerProxy obj, long cptr, boolean take_or_release);
    public final static native void PushOBDConfigurationHandlerProxy_onPushOBDConfiguration(long jarg1, PushOBDConfigurationHandlerProxy jarg1_);
    public final static native void registerPushOBDConfigurationHandlerOnLibrary(long jarg1, PushOBDConfigurationHandlerProxy jarg1_);
    public final static native void registerPushOBDConfigurationHandler(long jarg1);
    public final static native long new_PushCachedConfigurationHandlerProxy();
    public final static native void delete_PushCachedConfigurationHandlerProxy(long jarg1);
    public final static native void PushCachedConfigurationHandlerProxy_director_connect(PushCachedConfigurationHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
    public final static native void PushCachedConfigurationHandlerProxy_change_ownership(PushCachedConfigurationHandlerProxy obj, long cptr, boolean take_or_release);
    public final static native void PushCachedConfigurationHandlerProxy_onPushCachedConfiguration(long jarg1, PushCachedConfigurationHandlerProxy jarg1_, java.lang.String jarg2);
    public final static native void registerPushCachedConfigurationHandlerOnLibrary(long jarg1, PushCachedConfigurationHandlerProxy jarg1_);
    public final static native void registerPushCachedConfigurationHandler(long jarg1);
    public final static native long new_CacheConfigurationDataCallbackProxy();
    public final static native void delete_CacheConfigurationDataCallbackProxy(long jarg1);
    public final static native void CacheConfigurationDataCallbackProxy_director_connect(CacheConfigurationDataCallbackProxy obj, long cptr, boolean mem_own, boolean weak_global);
    public final static native void CacheConfigurationDataCallbackProxy_change_ownership(CacheConfigurationDataCallbackProxy obj, long cptr, boolean take_or_release);
    /**
     * The cache and retrieve configuration callbacks carry a byte block, two longs and a String,
     * extending the byte[], long, long shape of the direct-channel callback.
     */
    public final static native void CacheConfigurationDataCallbackProxy_onCacheConfigurationData(long jarg1, CacheConfigurationDataCallbackProxy jarg1_, byte[] jarg2, long jarg3, long jarg4, java.lang.String jarg5);
    public final static native void registerCacheConfigurationDataCallbackOnLibrary(long jarg1, CacheConfigurationDataCallbackProxy jarg1_);
    public final static native long new_RetrieveConfigurationDataCallbackProxy();
    public final static native void delete_RetrieveConfigurationDataCallbackProxy(long jarg1);
    public final static native void RetrieveConfigurationDataCallbackProxy_director_connect(RetrieveConfigurationDataCallbackProxy obj, long cptr, boolean mem_own, boolean weak_global);
    public final static native void RetrieveConfigurationDataCallbackProxy_change_ownership(RetrieveConfigurationDataCallbackProxy obj, long cptr, boolean take_or_release);
    public final static native void RetrieveConfigurationDataCallbackProxy_onRetrieveConfigurationData(long jarg1, RetrieveConfigurationDataCallbackProxy jarg1_, byte[] jarg2, long jarg3, long jarg4, java.lang.String jarg5);
    public final static native void registerRetrieveConfigurationDataCallbackOnLibrary(long jarg1, RetrieveConfigurationDataCallbackProxy jarg1_);

    // Director up-calls, looked up by name from native code
    public static void SwigDirector_CacheConfigurationDataCallbackProxy_onCacheConfigurationData(CacheConfigurationDataCallbackProxy jself, byte[] jarg2, long jarg3, long jarg4, java.lang.String jarg5) {
        // The call on jself is an ordinary virtual call, so a subclass that overrides
        // onCacheConfigurationData receives the data. These static methods need a matching name
        // and signature for native code to find them.
        jself.onCacheConfigurationData(jarg2, jarg3, jarg4, jarg5);
    }
    public static short SwigDirector_IsDemoModeEnabledHandlerProxy_onIsDemoModeEnabled(IsDemoModeEnabledHandlerProxy jself) {
        // The short returned by the handler is passed back to native code without any conversion.
        return jself.onIsDemoModeEnabled();
    }
    public static void SwigDirector_LogHandlerProxy_onLogMessage(LogHandlerProxy jself, java.lang.String jarg2) {
        // Forwards each native log message to the Java handler on whatever thread native code
        // calls from; this class adds no thread switch.
        jself.onLogMessage(jarg2);
    }
    public static void SwigDirector_MessageReportHandlerProxy_onMessageReport(MessageReportHandlerProxy jself, java.lang.String jarg2) {
        jself.onMessageReport(jarg2);
    }
    public static void SwigDirector_PushCachedConfigurationHandlerProxy_onPushCachedConfiguration(PushCachedConfigurationHandlerProxy jself, java.lang.String jarg2) {
        jself.onPushCachedConfiguration(jarg2);
    }
    public static void SwigDirector_PushDemodataHandlerProxy_onPushDemodata(PushDemodataHandlerProxy jself) {
        // No arguments cross over; the handler receives only the notification.
        jself.onPushDemodata();
    }
    public static void SwigDirector_PushDeviceCommandosConfigurationHandlerProxy_onPushDeviceCommandosConfiguration(PushDeviceCommandosConfigurationHandlerProxy jself, int jarg2, int jarg3, int jarg4, int jarg5, short jarg6) {
        // The four ints and the short are forwarded in the same order they arrive from native
        // code.
        jself.onPushDeviceCommandosConfiguration(jarg2, jarg3, jarg4, jarg5, jarg6);
    }
    public static void SwigDirector_PushDeviceConfigurationHandlerProxy_onPushDeviceConfiguration(PushDeviceConfigurationHandlerProxy jself, int jarg2, int jarg3, int jarg4, int jarg5, short jarg6) {
        jself.onPushDeviceConfiguration(jarg2, jarg3, jarg4, jarg5, jarg6);
    }
    public static void SwigDirector_PushDeviceDatapointsConfigurationHandlerProxy_onPushDeviceDatapointsConfiguration(PushDeviceDatapointsConfigurationHandlerProxy jself, int jarg2, int jarg3, int jarg4, int jarg5, short jarg6) {
        jself.onPushDeviceDatapointsConfiguration(jarg2, jarg3, jarg4, jarg5, jarg6);
    }
    public static void SwigDirector_PushOBDConfigurationHandlerProxy_onPushOBDConfiguration(PushOBDConfigurationHandlerProxy jself) {
        // Like the demo data up-call, this one carries no payload.
        jself.onPushOBDConfiguration();
    }
    public static void SwigDirector_ResponseHandlerProxy_onResponse(ResponseHandlerProxy jself, java.lang.String jarg2) {
        jself.onResponse(jarg2);
    }
    public static void SwigDirector_RetrieveConfigurationDataCallbackProxy_onRetrieveConfigurationData(RetrieveConfigurationDataCallbackProxy jself, byte[] jarg2, long jarg3, long jarg4, java.lang.String jarg5) {
        jself.onRetrieveConfigurationData(jarg2, jarg3, jarg4, jarg5);
    }
    public static void SwigDirector_StatusReportHandlerProxy_onStatusReport(StatusReportHandlerProxy jself, java.lang.String jarg2) {
        jself.onStatusReport(jarg2);
    }
    public static void SwigDirector_TransferDirectChannelDataCallbackProxy_onTransferDirectChannelData(TransferDirectChannelDataCallbackProxy jself, byte[] jarg2, long jarg3, long jarg4) {
        // The byte array and both longs are passed through unchanged to the Java handler.
        jself.onTransferDirectChannelData(jarg2, jarg3, jarg4);
    }

    private final static native void swig_module_init();
    static {
        // Runs once, when the class is initialized and before any other static member is used. If
        // the native library is not loaded, the UnsatisfiedLinkError thrown here marks the class
        // as failed, and later uses throw NoClassDefFoundError.
        swig_module_init();
    }
}
