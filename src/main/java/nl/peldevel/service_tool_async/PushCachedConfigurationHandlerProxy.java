/*
 * Holds the address of a native push-cached-configuration handler plus a flag for whether Java
 * owns it, with all native work going through ServiceToolLibJNI. A new instance from the public
 * constructor allocates the native handler, owns it and connects itself, and
 * onPushCachedConfiguration passes the dateTime string along with the stored address. delete frees
 * at most once and is also what finalize and swigDirectorDisconnect call.
 */
package nl.peldevel.service_tool_async;

public class PushCachedConfigurationHandlerProxy {
    private transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected PushCachedConfigurationHandlerProxy(long cPtr, boolean memOwn) {
        this.swigCMemOwn = memOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(PushCachedConfigurationHandlerProxy proxy) {
        return proxy == null ? 0 : proxy.swigCPtr;
    }

    public synchronized void delete() {
        long ptr = this.swigCPtr;
        if (ptr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                ServiceToolLibJNI.delete_PushCachedConfigurationHandlerProxy(ptr);
            }
            // Cleared whether or not memory was freed, so later native calls from this proxy
            // receive 0.
            this.swigCPtr = 0;
        }
    }

    @Override
    protected void finalize() {
        delete();
    }

    public void onPushCachedConfiguration(String dateTime) {
        ServiceToolLibJNI.PushCachedConfigurationHandlerProxy_onPushCachedConfiguration(this.swigCPtr, this, dateTime);
    }

    protected void swigDirectorDisconnect() {
        swigSetCMemOwn(false);
        delete();
    }

    public void swigReleaseOwnership() {
        swigSetCMemOwn(false);
        ServiceToolLibJNI.PushCachedConfigurationHandlerProxy_change_ownership(this, this.swigCPtr, false);
    }

    protected void swigSetCMemOwn(boolean own) {
        this.swigCMemOwn = own;
    }

    public void swigTakeOwnership() {
        swigSetCMemOwn(true);
        ServiceToolLibJNI.PushCachedConfigurationHandlerProxy_change_ownership(this, this.swigCPtr, true);
    }

    public PushCachedConfigurationHandlerProxy() {
        // this(...) must run first so swigCPtr holds the new address before connecting.
        this(ServiceToolLibJNI.new_PushCachedConfigurationHandlerProxy(), true);
        ServiceToolLibJNI.PushCachedConfigurationHandlerProxy_director_connect(this, this.swigCPtr, true, true);
    }
}
