/*
 * Exposes static entry points that each forward their arguments unchanged to the matching static
 * method of ServiceToolLibJNI. The four value-returning ones (getLibVersion, getVersionInfo,
 * getViewModel and setDemoMode) hand back its result as is. No state is held here and no call
 * order is checked, so whatever sequencing the callee needs must be kept by the caller. Callbacks
 * can be registered two ways: the plain register methods pass only the getCPtr value of their
 * argument, while the OnLibrary methods pass both that value and the proxy object itself.
 */
package nl.peldevel.service_tool_async;

/**
 * Has only static methods and no fields, so nothing is remembered between calls here.
 */
public class ServiceToolLib {
  public static void abortTask() {
    ServiceToolLibJNI.abortTask();
  }

  /**
   * The array reference goes through without being copied or checked here. Whether a null or empty
   * array is accepted is decided by ServiceToolLibJNI.
   */
  public static void addConfigurationBlock(byte[] data) {
    ServiceToolLibJNI.addConfigurationBlock(data);
  }

  public static void addDemoDataBlock(byte[] data) {
    ServiceToolLibJNI.addDemoDataBlock(data);
  }

  /**
   * Nothing here buffers or counts calls. If several blocks are sent, they reach the callee one
   * per call, in the order the caller makes them.
   */
  public static void addFirmwareBlock(byte[] data) {
    ServiceToolLibJNI.addFirmwareBlock(data);
  }

  /**
   * taskId strings in every task method are passed verbatim. This class never creates, validates
   * or stores them, so keeping ids consistent across related calls is the caller's job.
   */
  public static void cancelUpdateFirmware(String taskId) {
    ServiceToolLibJNI.cancelUpdateFirmware(taskId);
  }

  public static void clearDeviceConfigurationAsync(String taskId) {
    ServiceToolLibJNI.clearDeviceConfigurationAsync(taskId);
  }

  public static void commandAsync(String taskId) {
    ServiceToolLibJNI.commandAsync(taskId);
  }

  public static void connectAsync(String taskId) {
    ServiceToolLibJNI.connectAsync(taskId);
  }

  /**
   * Unlike connectAsync, this takes no taskId, so the call carries no task identifier at all.
   */
  public static void disconnectAsync() {
    ServiceToolLibJNI.disconnectAsync();
  }

  /**
   * Takes an address string rather than a taskId, as identifyBoilerAsync does. Both forward the
   * string without parsing it.
   */
  public static void discoverBoilerAsync(String deviceAssignerAddress) {
    ServiceToolLibJNI.discoverBoilerAsync(deviceAssignerAddress);
  }

  public static void finalizeUpdateFirmwareAsync(String taskId) {
    ServiceToolLibJNI.finalizeUpdateFirmwareAsync(taskId);
  }

  /**
   * There is no caching, so each call reaches ServiceToolLibJNI again and returns exactly the
   * string it yields.
   */
  public static String getLibVersion() {
    return ServiceToolLibJNI.getLibVersion();
  }

  /**
   * The returned string reaches the caller without parsing or conversion. Its format, and what
   * comes back for an unknown containerId, are set by the callee.
   */
  public static String getVersionInfo(String containerId) {
    return ServiceToolLibJNI.getVersionInfo(containerId);
  }

  public static String getViewModel(String containerId) {
    return ServiceToolLibJNI.getViewModel(containerId);
  }

  public static void identifyBoilerAsync(String deviceAssignerAddress) {
    ServiceToolLibJNI.identifyBoilerAsync(deviceAssignerAddress);
  }

  /**
   * Nothing here records whether this has run, so repeated calls each reach the callee.
   */
  public static void initializeServiceTool() {
    ServiceToolLibJNI.initializeServiceTool();
  }

  public static void loadDeviceConfigurationAsync(String taskId) {
    ServiceToolLibJNI.loadDeviceConfigurationAsync(taskId);
  }

  /**
   * This and the other firmware methods (prepareUpdateFirmwareAsync, updateFirmwareAsync,
   * finalizeUpdateFirmwareAsync, cancelUpdateFirmware) each forward on their own. This class does
   * not enforce any order among them.
   */
  public static void prepareSystemForUpdateFirmwareAsync(String taskId) {
    ServiceToolLibJNI.prepareSystemForUpdateFirmwareAsync(taskId);
  }

  public static void prepareUpdateFirmwareAsync(String taskId) {
    ServiceToolLibJNI.prepareUpdateFirmwareAsync(taskId);
  }

  public static void readAsync(String taskId) {
    ServiceToolLibJNI.readAsync(taskId);
  }

  /**
   * Sends both the proxy's getCPtr value and the proxy object. The second argument gives the
   * callee the Java object itself, not only the number from getCPtr.
   */
  public static void registerCacheConfigurationDataCallbackOnLibrary(CacheConfigurationDataCallbackProxy callbackProxy) {
    ServiceToolLibJNI.registerCacheConfigurationDataCallbackOnLibrary(CacheConfigurationDataCallbackProxy.getCPtr(callbackProxy), callbackProxy);
  }

  /**
   * Sends only the long from getCPtr, so no Java object reference travels with it. Compare
   * registerCacheConfigurationDataCallbackOnLibrary, which sends the proxy as well.
   * registerConfigurationRetrieval below takes the same argument type.
   */
  public static void registerConfigurationCache(SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int_p_q_const__char__void callbackFunction) {
    ServiceToolLibJNI.registerConfigurationCache(SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int_p_q_const__char__void.getCPtr(callbackFunction));
  }

  public static void registerConfigurationRetrieval(SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int_p_q_const__char__void callbackFunction) {
    ServiceToolLibJNI.registerConfigurationRetrieval(SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int_p_q_const__char__void.getCPtr(callbackFunction));
  }

  /**
   * The same split shows here and in registerDirectChannelOnLibrary below. One sends just the
   * getCPtr value of its argument; the other adds the proxy object.
   */
  public static void registerDirectChannel(SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int__void directChannelDataFunction) {
    ServiceToolLibJNI.registerDirectChannel(SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int__void.getCPtr(directChannelDataFunction));
  }

  public static void registerDirectChannelOnLibrary(TransferDirectChannelDataCallbackProxy dcDataCallbackProxy) {
    ServiceToolLibJNI.registerDirectChannelOnLibrary(TransferDirectChannelDataCallbackProxy.getCPtr(dcDataCallbackProxy), dcDataCallbackProxy);
  }

  public static void registerIsDemoModeEnabledHandler(SWIGTYPE_p_f_void__unsigned_char isDemoModeEnabledHandler) {
    ServiceToolLibJNI.registerIsDemoModeEnabledHandler(SWIGTYPE_p_f_void__unsigned_char.getCPtr(isDemoModeEnabledHandler));
  }

  public static void registerIsDemoModeEnabledHandlerOnLibrary(IsDemoModeEnabledHandlerProxy isDemoModeEnabledHandlerProxy) {
    ServiceToolLibJNI.registerIsDemoModeEnabledHandlerOnLibrary(IsDemoModeEnabledHandlerProxy.getCPtr(isDemoModeEnabledHandlerProxy), isDemoModeEnabledHandlerProxy);
  }

  /**
   * token is forwarded unchanged beside the proxy and its getCPtr value. setLogHandler passes a
   * token the same way for the plain form.
   */
  public static void registerLogHandlerOnLibrary(LogHandlerProxy logHandlerProxy, long token) {
    ServiceToolLibJNI.registerLogHandlerOnLibrary(LogHandlerProxy.getCPtr(logHandlerProxy), logHandlerProxy, token);
  }

  /**
   * registerMessageReportHandler, registerPushCachedConfigurationHandler, registerResponseHandler,
   * registerStatusReportHandler and setLogHandler all accept SWIGTYPE_p_f_p_q_const__char__void.
   * The compiler cannot tell a wrapper meant for one from another, so only the method called
   * decides which ServiceToolLibJNI method receives it.
   */
  public static void registerMessageReportHandler(SWIGTYPE_p_f_p_q_const__char__void messageReportHandler) {
    ServiceToolLibJNI.registerMessageReportHandler(SWIGTYPE_p_f_p_q_const__char__void.getCPtr(messageReportHandler));
  }

  public static void registerMessageReportHandlerOnLibrary(MessageReportHandlerProxy messageReportHandlerProxy) {
    ServiceToolLibJNI.registerMessageReportHandlerOnLibrary(MessageReportHandlerProxy.getCPtr(messageReportHandlerProxy), messageReportHandlerProxy);
  }

  public static void registerPushCachedConfigurationHandler(SWIGTYPE_p_f_p_q_const__char__void pushCachedConfigurationHandler) {
    ServiceToolLibJNI.registerPushCachedConfigurationHandler(SWIGTYPE_p_f_p_q_const__char__void.getCPtr(pushCachedConfigurationHandler));
  }

  public static void registerPushCachedConfigurationHandlerOnLibrary(PushCachedConfigurationHandlerProxy pushCachedConfigurationHandlerProxy) {
    ServiceToolLibJNI.registerPushCachedConfigurationHandlerOnLibrary(PushCachedConfigurationHandlerProxy.getCPtr(pushCachedConfigurationHandlerProxy), pushCachedConfigurationHandlerProxy);
  }

  /**
   * registerPushOBDConfigurationHandler accepts the same SWIGTYPE_p_f_void__void type, so passing
   * the wrong wrapper to either is not caught at compile time.
   */
  public static void registerPushDemoDataHandler(SWIGTYPE_p_f_void__void pushDemoDataHandler) {
    ServiceToolLibJNI.registerPushDemoDataHandler(SWIGTYPE_p_f_void__void.getCPtr(pushDemoDataHandler));
  }

  /**
   * Pairs with registerPushDemoDataHandler above. The two names differ in letter case ("Demodata"
   * versus "DemoData"), so each spelling must be used exactly as written.
   */
  public static void registerPushDemodataHandlerOnLibrary(PushDemodataHandlerProxy pushDemodataHandlerProxy) {
    ServiceToolLibJNI.registerPushDemodataHandlerOnLibrary(PushDemodataHandlerProxy.getCPtr(pushDemodataHandlerProxy), pushDemodataHandlerProxy);
  }

  /**
   * This method and the two device configuration register methods below share the argument type
   * SWIGTYPE_p_f_int_int_int_int_unsigned_char__void. A wrapper of that type is therefore accepted
   * by any of them, and only the method name picks the target.
   */
  public static void registerPushDeviceCommandosConfigurationHandler(SWIGTYPE_p_f_int_int_int_int_unsigned_char__void pushDeviceCommandosConfigurationHandler) {
    ServiceToolLibJNI.registerPushDeviceCommandosConfigurationHandler(SWIGTYPE_p_f_int_int_int_int_unsigned_char__void.getCPtr(pushDeviceCommandosConfigurationHandler));
  }

  public static void registerPushDeviceCommandosConfigurationHandlerOnLibrary(PushDeviceCommandosConfigurationHandlerProxy pushDeviceCommandosConfigurationHandlerProxy) {
    ServiceToolLibJNI.registerPushDeviceCommandosConfigurationHandlerOnLibrary(PushDeviceCommandosConfigurationHandlerProxy.getCPtr(pushDeviceCommandosConfigurationHandlerProxy), pushDeviceCommandosConfigurationHandlerProxy);
  }

  public static void registerPushDeviceConfigurationHandler(SWIGTYPE_p_f_int_int_int_int_unsigned_char__void pushDeviceConfigurationHandler) {
    ServiceToolLibJNI.registerPushDeviceConfigurationHandler(SWIGTYPE_p_f_int_int_int_int_unsigned_char__void.getCPtr(pushDeviceConfigurationHandler));
  }

  public static void registerPushDeviceConfigurationHandlerOnLibrary(PushDeviceConfigurationHandlerProxy pushDeviceConfigurationHandlerProxy) {
    ServiceToolLibJNI.registerPushDeviceConfigurationHandlerOnLibrary(PushDeviceConfigurationHandlerProxy.getCPtr(pushDeviceConfigurationHandlerProxy), pushDeviceConfigurationHandlerProxy);
  }

  public static void registerPushDeviceDatapointsConfigurationHandler(SWIGTYPE_p_f_int_int_int_int_unsigned_char__void pushDeviceDatapointsConfigurationHandler) {
    ServiceToolLibJNI.registerPushDeviceDatapointsConfigurationHandler(SWIGTYPE_p_f_int_int_int_int_unsigned_char__void.getCPtr(pushDeviceDatapointsConfigurationHandler));
  }

  public static void registerPushDeviceDatapointsConfigurationHandlerOnLibrary(PushDeviceDatapointsConfigurationHandlerProxy pushDeviceDatapointsConfigurationHandlerProxy) {
    ServiceToolLibJNI.registerPushDeviceDatapointsConfigurationHandlerOnLibrary(PushDeviceDatapointsConfigurationHandlerProxy.getCPtr(pushDeviceDatapointsConfigurationHandlerProxy), pushDeviceDatapointsConfigurationHandlerProxy);
  }

  public static void registerPushOBDConfigurationHandler(SWIGTYPE_p_f_void__void pushOBDConfigurationHandler) {
    ServiceToolLibJNI.registerPushOBDConfigurationHandler(SWIGTYPE_p_f_void__void.getCPtr(pushOBDConfigurationHandler));
  }

  public static void registerPushOBDConfigurationHandlerOnLibrary(PushOBDConfigurationHandlerProxy pushOBDConfigurationHandlerProxy) {
    ServiceToolLibJNI.registerPushOBDConfigurationHandlerOnLibrary(PushOBDConfigurationHandlerProxy.getCPtr(pushOBDConfigurationHandlerProxy), pushOBDConfigurationHandlerProxy);
  }

  public static void registerResponseHandler(SWIGTYPE_p_f_p_q_const__char__void responseHandler) {
    ServiceToolLibJNI.registerResponseHandler(SWIGTYPE_p_f_p_q_const__char__void.getCPtr(responseHandler));
  }

  public static void registerResponseHandlerOnLibrary(ResponseHandlerProxy responseHandlerProxy) {
    ServiceToolLibJNI.registerResponseHandlerOnLibrary(ResponseHandlerProxy.getCPtr(responseHandlerProxy), responseHandlerProxy);
  }

  public static void registerRetrieveConfigurationDataCallbackOnLibrary(RetrieveConfigurationDataCallbackProxy callbackProxy) {
    ServiceToolLibJNI.registerRetrieveConfigurationDataCallbackOnLibrary(RetrieveConfigurationDataCallbackProxy.getCPtr(callbackProxy), callbackProxy);
  }

  public static void registerStatusReportHandler(SWIGTYPE_p_f_p_q_const__char__void statusReportHandler) {
    ServiceToolLibJNI.registerStatusReportHandler(SWIGTYPE_p_f_p_q_const__char__void.getCPtr(statusReportHandler));
  }

  public static void registerStatusReportHandlerOnLibrary(StatusReportHandlerProxy statusReportHandlerProxy) {
    ServiceToolLibJNI.registerStatusReportHandlerOnLibrary(StatusReportHandlerProxy.getCPtr(statusReportHandlerProxy), statusReportHandlerProxy);
  }

  /**
   * Forwards taskId like the other configuration tasks. Whatever link exists between retrieving,
   * loading and clearing configuration is not visible or enforced in this class.
   */
  public static void retrieveDeviceConfigurationAsync(String taskId) {
    ServiceToolLibJNI.retrieveDeviceConfigurationAsync(taskId);
  }

  /**
   * Returns the boolean from ServiceToolLibJNI.setDemoMode directly. The requested mode is not
   * stored here, so reading it back has to go through the callee.
   */
  public static boolean setDemoMode(boolean demoModeEnabled) {
    return ServiceToolLibJNI.setDemoMode(demoModeEnabled);
  }

  /**
   * token travels as a Java long beside the handler's getCPtr value, with no range check in this
   * method.
   */
  public static void setLogHandler(SWIGTYPE_p_f_p_q_const__char__void logHandler, long token) {
    ServiceToolLibJNI.setLogHandler(SWIGTYPE_p_f_p_q_const__char__void.getCPtr(logHandler), token);
  }

  /**
   * Nothing here compares offset or size with data.length. All three values, for example offset 0
   * and size 512 for a 512-byte array, reach ServiceToolLibJNI unchanged.
   */
  public static void transferDirectChannelData(byte[] data, long offset, long size) {
    ServiceToolLibJNI.transferDirectChannelData(data, offset, size);
  }

  /**
   * Forwards at once with no guard, so calling it twice, or before initializeServiceTool, is not
   * prevented here. The outcome rests with the callee.
   */
  public static void unloadServiceTool() {
    ServiceToolLibJNI.unloadServiceTool();
  }

  public static void updateFirmwareAsync(String taskId) {
    ServiceToolLibJNI.updateFirmwareAsync(taskId);
  }

  /**
   * Like readAsync and commandAsync, this receives only a taskId. Any data the task works on has
   * to reach the callee through other calls, since this method carries nothing else.
   */
  public static void writeAsync(String taskId) {
    ServiceToolLibJNI.writeAsync(taskId);
  }

}
