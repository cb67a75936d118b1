/*
 * Holds a native object behind a Java proxy. onPushOBDConfiguration takes no arguments and
 * forwards only the stored address and this proxy to native code. delete is synchronized and
 * destroys the native side at most once, guarded by the ownership flag and by zeroing the address.
 */
package nl.peldevel.service_tool_async;

public class PushOBDConfigurationHandlerProxy {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;
  
  protected PushOBDConfigurationHandlerProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(PushOBDConfigurationHandlerProxy obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    // finalize runs whenever garbage collection gets to it, so call delete to release the native
    // object at a known point.
    delete();
  }
  
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ServiceToolLibJNI.delete_PushOBDConfigurationHandlerProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public  void onPushOBDConfiguration() {
    ServiceToolLibJNI.PushOBDConfigurationHandlerProxy_onPushOBDConfiguration(swigCPtr, this);
  }
  
  public PushOBDConfigurationHandlerProxy() {
    this(ServiceToolLibJNI.new_PushOBDConfigurationHandlerProxy(), true);
    ServiceToolLibJNI.PushOBDConfigurationHandlerProxy_director_connect(this, swigCPtr, true, true);
  }
  
  protected void swigDirectorDisconnect() {
    swigSetCMemOwn(false);
    delete();
  }
  
  public void swigReleaseOwnership() {
    swigSetCMemOwn(false);
    ServiceToolLibJNI.PushOBDConfigurationHandlerProxy_change_ownership(this, swigCPtr, false);
  }
  
  public void swigTakeOwnership() {
    swigSetCMemOwn(true);
    ServiceToolLibJNI.PushOBDConfigurationHandlerProxy_change_ownership(this, swigCPtr, true);
  }
  
  protected void swigSetCMemOwn(boolean own) {
    // This only changes the Java flag; unlike swigTakeOwnership, it does not tell native code.
    swigCMemOwn = own;
  }
  
}
