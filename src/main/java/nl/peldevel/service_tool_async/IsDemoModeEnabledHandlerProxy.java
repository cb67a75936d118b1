/*
 * Wraps a native handler object behind a pointer and an ownership flag, both managed through
 * ServiceToolLibJNI. Constructing with no arguments allocates the native handler, marks it owned
 * and connects this object to it. onIsDemoModeEnabled asks native code through the stored pointer
 * and returns its short answer unchanged.
 */
package nl.peldevel.service_tool_async;

public class IsDemoModeEnabledHandlerProxy {
    private transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected IsDemoModeEnabledHandlerProxy(long cPtr, boolean memOwn) {
        this.swigCMemOwn = memOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(IsDemoModeEnabledHandlerProxy proxy) {
        return proxy == null ? 0 : proxy.swigCPtr;
    }

    public synchronized void delete() {
        long ptr = this.swigCPtr;
        if (ptr != 0) {
            // Only an owning proxy frees the native object; a non-owning one just clears its
            // address.
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                ServiceToolLibJNI.delete_IsDemoModeEnabledHandlerProxy(ptr);
            }
            this.swigCPtr = 0;
        }
    }

    @Override
    protected void finalize() {
        delete();
    }

    public short onIsDemoModeEnabled() {
        return ServiceToolLibJNI.IsDemoModeEnabledHandlerProxy_onIsDemoModeEnabled(this.swigCPtr, this);
    }

    protected void swigDirectorDisconnect() {
        swigSetCMemOwn(false);
        delete();
    }

    /**
     * After this, delete and finalize leave the native object alive, and the native side is told
     * of the change.
     */
    public void swigReleaseOwnership() {
        swigSetCMemOwn(false);
        ServiceToolLibJNI.IsDemoModeEnabledHandlerProxy_change_ownership(this, this.swigCPtr, false);
    }

    protected void swigSetCMemOwn(boolean own) {
        this.swigCMemOwn = own;
    }

    public void swigTakeOwnership() {
        swigSetCMemOwn(true);
        ServiceToolLibJNI.IsDemoModeEnabledHandlerProxy_change_ownership(this, this.swigCPtr, true);
    }

    public IsDemoModeEnabledHandlerProxy() {
        this(ServiceToolLibJNI.new_IsDemoModeEnabledHandlerProxy(), true);
        ServiceToolLibJNI.IsDemoModeEnabledHandlerProxy_director_connect(this, this.swigCPtr, true, true);
    }
}
