/*
 * Wraps a native object behind a Java proxy. The public constructor creates that object, owns it
 * and links it to this instance. After that, onPushDeviceDatapointsConfiguration sends its five
 * arguments to native code along with the stored address. The ownership flag decides whether
 * delete, called directly or from finalize, asks native code to destroy the object.
 */
package nl.peldevel.service_tool_async;

public class PushDeviceDatapointsConfigurationHandlerProxy {
  /**
   * Native address, which is 0 once delete has run; getCPtr also returns 0 for a null proxy.
   */
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;
  
  protected PushDeviceDatapointsConfigurationHandlerProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(PushDeviceDatapointsConfigurationHandlerProxy obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ServiceToolLibJNI.delete_PushDeviceDatapointsConfigurationHandlerProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public  void onPushDeviceDatapointsConfiguration( int PushDeviceDatapointsConfigurationMode, int Duration, int Duration_Panel_Button_Config, int Id, short textCode) {
    ServiceToolLibJNI.PushDeviceDatapointsConfigurationHandlerProxy_onPushDeviceDatapointsConfiguration(swigCPtr, this, PushDeviceDatapointsConfigurationMode, Duration, Duration_Panel_Button_Config, Id, textCode);
  }
  
  public PushDeviceDatapointsConfigurationHandlerProxy() {
    this(ServiceToolLibJNI.new_PushDeviceDatapointsConfigurationHandlerProxy(), true);
    ServiceToolLibJNI.PushDeviceDatapointsConfigurationHandlerProxy_director_connect(this, swigCPtr, true, true);
  }
  
  protected void swigDirectorDisconnect() {
    // Ownership is dropped first, so delete only zeroes the address and skips the native destroy
    // call.
    swigSetCMemOwn(false);
    delete();
  }
  
  public void swigReleaseOwnership() {
    // After release, delete and finalize no longer destroy the native object, so its lifetime has
    // to be ended some other way.
    swigSetCMemOwn(false);
    ServiceToolLibJNI.PushDeviceDatapointsConfigurationHandlerProxy_change_ownership(this, swigCPtr, false);
  }
  
  public void swigTakeOwnership() {
    swigSetCMemOwn(true);
    ServiceToolLibJNI.PushDeviceDatapointsConfigurationHandlerProxy_change_ownership(this, swigCPtr, true);
  }
  
  protected void swigSetCMemOwn(boolean own) {
    swigCMemOwn = own;
  }
  
}
