/*
 * Wraps one native status report handler object so native code can deliver status messages to Java
 * through an overridable onStatusReport. swigCPtr holds the native address and swigCMemOwn records
 * whether this wrapper frees it. The public constructor creates and connects the native object,
 * and delete() or finalize() releases it.
 */
package nl.peldevel.service_tool_async;

public class StatusReportHandlerProxy {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected StatusReportHandlerProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StatusReportHandlerProxy obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    // Ownership is cleared before the native delete, so a second delete() frees nothing, and a
    // non-owning wrapper only forgets the address.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ServiceToolLibJNI.delete_StatusReportHandlerProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public void onStatusReport(String message) {
    ServiceToolLibJNI.StatusReportHandlerProxy_onStatusReport(swigCPtr, this, message);
  }

  protected void swigDirectorDisconnect() {
    swigSetCMemOwn(false);
    delete();
  }

  public void swigReleaseOwnership() {
    swigSetCMemOwn(false);
    ServiceToolLibJNI.StatusReportHandlerProxy_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigSetCMemOwn(true);
    ServiceToolLibJNI.StatusReportHandlerProxy_change_ownership(this, swigCPtr, true);
  }

  protected void swigSetCMemOwn(boolean own) {
    swigCMemOwn = own;
  }

  public StatusReportHandlerProxy() {
    this(ServiceToolLibJNI.new_StatusReportHandlerProxy(), true);
    ServiceToolLibJNI.StatusReportHandlerProxy_director_connect(this, swigCPtr, true, true);
  }

}
