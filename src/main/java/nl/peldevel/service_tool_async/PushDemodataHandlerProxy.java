/*
 * Proxy around a native demo-data push handler, tracked by address and an ownership flag. The
 * public constructor allocates the native handler as owned, then connects this instance.
 * onPushDemodata takes no data and only passes the stored address and this object to
 * ServiceToolLibJNI.
 */
package nl.peldevel.service_tool_async;

public class PushDemodataHandlerProxy {
    private transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected PushDemodataHandlerProxy(long cPtr, boolean memOwn) {
        this.swigCMemOwn = memOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(PushDemodataHandlerProxy proxy) {
        return proxy == null ? 0 : proxy.swigCPtr;
    }

    public synchronized void delete() {
        long ptr = this.swigCPtr;
        // A zero address means already released or never set, so nothing is freed.
        if (ptr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                ServiceToolLibJNI.delete_PushDemodataHandlerProxy(ptr);
            }
            this.swigCPtr = 0;
        }
    }

    @Override
    protected void finalize() {
        delete();
    }

    public void onPushDemodata() {
        ServiceToolLibJNI.PushDemodataHandlerProxy_onPushDemodata(this.swigCPtr, this);
    }

    protected void swigDirectorDisconnect() {
        // Ownership is cleared before delete, so disconnecting never frees the native handler,
        // only drops the address.
        swigSetCMemOwn(false);
        delete();
    }

    public void swigReleaseOwnership() {
        swigSetCMemOwn(false);
        ServiceToolLibJNI.PushDemodataHandlerProxy_change_ownership(this, this.swigCPtr, false);
    }

    protected void swigSetCMemOwn(boolean own) {
        this.swigCMemOwn = own;
    }

    public void swigTakeOwnership() {
        swigSetCMemOwn(true);
        ServiceToolLibJNI.PushDemodataHandlerProxy_change_ownership(this, this.swigCPtr, true);
    }

    public PushDemodataHandlerProxy() {
        this(ServiceToolLibJNI.new_PushDemodataHandlerProxy(), true);
        ServiceToolLibJNI.PushDemodataHandlerProxy_director_connect(this, this.swigCPtr, true, true);
    }
}
