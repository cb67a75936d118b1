/*
 * Wraps one native direct-channel data callback object so native code can hand byte blocks to Java
 * through an overridable onTransferDirectChannelData. The constructor creates the native object,
 * owns it and connects this instance to it. delete() frees it at most once, and the ownership
 * methods shift which side frees it.
 */
package nl.peldevel.service_tool_async;

public class TransferDirectChannelDataCallbackProxy {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected TransferDirectChannelDataCallbackProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(TransferDirectChannelDataCallbackProxy obj) {
    // A null wrapper yields address 0 instead of throwing.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ServiceToolLibJNI.delete_TransferDirectChannelDataCallbackProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public void onTransferDirectChannelData(byte[] data, long offset, long totalLength) {
    ServiceToolLibJNI.TransferDirectChannelDataCallbackProxy_onTransferDirectChannelData(swigCPtr, this, data, offset, totalLength);
  }

  protected void swigDirectorDisconnect() {
    // Clearing ownership first makes the following delete() drop the address without freeing the
    // native object.
    swigSetCMemOwn(false);
    delete();
  }

  public void swigReleaseOwnership() {
    swigSetCMemOwn(false);
    ServiceToolLibJNI.TransferDirectChannelDataCallbackProxy_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigSetCMemOwn(true);
    ServiceToolLibJNI.TransferDirectChannelDataCallbackProxy_change_ownership(this, swigCPtr, true);
  }

  protected void swigSetCMemOwn(boolean own) {
    swigCMemOwn = own;
  }

  public TransferDirectChannelDataCallbackProxy() {
    this(ServiceToolLibJNI.new_TransferDirectChannelDataCallbackProxy(), true);
    ServiceToolLibJNI.TransferDirectChannelDataCallbackProxy_director_connect(this, swigCPtr, true, true);
  }

}
