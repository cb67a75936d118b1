/*
 * Wraps a native object in a Java proxy. onRetrieveConfigurationData forwards a byte array, a
 * size, a progress value and a status string, together with the stored native address.
 * Construction creates the native object, owns it and director-connects it, and delete destroys it
 * only while it is owned.
 */
package nl.peldevel.service_tool_async;

public class RetrieveConfigurationDataCallbackProxy {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;
  
  protected RetrieveConfigurationDataCallbackProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(RetrieveConfigurationDataCallbackProxy obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    // An address of 0 means the object was already deleted or never attached, so repeated calls do
    // nothing.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ServiceToolLibJNI.delete_RetrieveConfigurationDataCallbackProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  /**
   * message_size is passed on as given and is not checked against message.length here.
   */
  public  void onRetrieveConfigurationData( byte[] message, long message_size, long progress, String status) {
    ServiceToolLibJNI.RetrieveConfigurationDataCallbackProxy_onRetrieveConfigurationData(swigCPtr, this, message, message_size, progress, status);
  }
  
  public RetrieveConfigurationDataCallbackProxy() {
    this(ServiceToolLibJNI.new_RetrieveConfigurationDataCallbackProxy(), true);
    ServiceToolLibJNI.RetrieveConfigurationDataCallbackProxy_director_connect(this, swigCPtr, true, true);
  }
  
  protected void swigDirectorDisconnect() {
    swigSetCMemOwn(false);
    delete();
  }
  
  public void swigReleaseOwnership() {
    swigSetCMemOwn(false);
    ServiceToolLibJNI.RetrieveConfigurationDataCallbackProxy_change_ownership(this, swigCPtr, false);
  }
  
  public void swigTakeOwnership() {
    swigSetCMemOwn(true);
    ServiceToolLibJNI.RetrieveConfigurationDataCallbackProxy_change_ownership(this, swigCPtr, true);
  }
  
  protected void swigSetCMemOwn(boolean own) {
    swigCMemOwn = own;
  }
  
}
