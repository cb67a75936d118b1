/*
 * Java proxy for a native handler object. onPushDeviceConfiguration forwards its five arguments,
 * the stored native address and this proxy into native code, and native code can call back through
 * the director link made by the public constructor. The proxy keeps the address together with an
 * ownership flag, and delete destroys the native object only while that flag is set.
 */
package nl.peldevel.service_tool_async;

public class PushDeviceConfigurationHandlerProxy {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;
  
  protected PushDeviceConfigurationHandlerProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(PushDeviceConfigurationHandlerProxy obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ServiceToolLibJNI.delete_PushDeviceConfigurationHandlerProxy(swigCPtr);
      }
      // Zeroing the address means every later call does nothing, including the one from finalize
      // after an explicit delete.
      swigCPtr = 0;
    }
  }
  
  public  void onPushDeviceConfiguration( int PushDeviceConfigurationMode, int Duration, int Duration_Panel_Button_Config, int Id, short textCode) {
    ServiceToolLibJNI.PushDeviceConfigurationHandlerProxy_onPushDeviceConfiguration(swigCPtr, this, PushDeviceConfigurationMode, Duration, Duration_Panel_Button_Config, Id, textCode);
  }
  
  public PushDeviceConfigurationHandlerProxy() {
    this(ServiceToolLibJNI.new_PushDeviceConfigurationHandlerProxy(), true);
    // Connect has to run after this(...) has stored the address, because it passes swigCPtr along
    // with the proxy itself.
    ServiceToolLibJNI.PushDeviceConfigurationHandlerProxy_director_connect(this, swigCPtr, true, true);
  }
  
  protected void swigDirectorDisconnect() {
    swigSetCMemOwn(false);
    delete();
  }
  
  public void swigReleaseOwnership() {
    swigSetCMemOwn(false);
    ServiceToolLibJNI.PushDeviceConfigurationHandlerProxy_change_ownership(this, swigCPtr, false);
  }
  
  public void swigTakeOwnership() {
    swigSetCMemOwn(true);
    ServiceToolLibJNI.PushDeviceConfigurationHandlerProxy_change_ownership(this, swigCPtr, true);
  }
  
  protected void swigSetCMemOwn(boolean own) {
    swigCMemOwn = own;
  }
  
}
