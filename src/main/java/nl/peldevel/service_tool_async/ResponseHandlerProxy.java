/*
 * Proxies a native object: onResponse passes a String, the stored native address and this instance
 * into native code. The address is paired with an ownership flag that decides whether delete
 * destroys the native object.
 */
package nl.peldevel.service_tool_async;

public class ResponseHandlerProxy {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;
  
  protected ResponseHandlerProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(ResponseHandlerProxy obj) {
    // A null proxy maps to address 0, the same value a deleted proxy holds.
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ServiceToolLibJNI.delete_ResponseHandlerProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public  void onResponse( String response) {
    ServiceToolLibJNI.ResponseHandlerProxy_onResponse(swigCPtr, this, response);
  }
  
  public ResponseHandlerProxy() {
    this(ServiceToolLibJNI.new_ResponseHandlerProxy(), true);
    ServiceToolLibJNI.ResponseHandlerProxy_director_connect(this, swigCPtr, true, true);
  }
  
  protected void swigDirectorDisconnect() {
    swigSetCMemOwn(false);
    delete();
  }
  
  public void swigReleaseOwnership() {
    swigSetCMemOwn(false);
    ServiceToolLibJNI.ResponseHandlerProxy_change_ownership(this, swigCPtr, false);
  }
  
  public void swigTakeOwnership() {
    // Taking ownership means a later delete or finalize destroys the native object.
    swigSetCMemOwn(true);
    ServiceToolLibJNI.ResponseHandlerProxy_change_ownership(this, swigCPtr, true);
  }
  
  protected void swigSetCMemOwn(boolean own) {
    swigCMemOwn = own;
  }
  
}
