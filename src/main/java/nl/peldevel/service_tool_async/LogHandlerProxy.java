/*
 * Proxy for a native log handler addressed by swigCPtr, with swigCMemOwn recording whether Java
 * must free it. The public constructor allocates and owns the native handler, then connects this
 * instance. onLogMessage forwards one message string through ServiceToolLibJNI using the stored
 * address.
 */
package nl.peldevel.service_tool_async;

public class LogHandlerProxy {
    private transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected LogHandlerProxy(long cPtr, boolean memOwn) {
        this.swigCMemOwn = memOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(LogHandlerProxy proxy) {
        return proxy == null ? 0 : proxy.swigCPtr;
    }

    /**
     * Synchronized so two threads, or a thread and finalize, cannot both see a nonzero address and
     * free it twice.
     */
    public synchronized void delete() {
        long ptr = this.swigCPtr;
        if (ptr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                ServiceToolLibJNI.delete_LogHandlerProxy(ptr);
            }
            this.swigCPtr = 0;
        }
    }

    @Override
    protected void finalize() {
        delete();
    }

    public void onLogMessage(String message) {
        ServiceToolLibJNI.LogHandlerProxy_onLogMessage(this.swigCPtr, this, message);
    }

    protected void swigDirectorDisconnect() {
        swigSetCMemOwn(false);
        delete();
    }

    public void swigReleaseOwnership() {
        swigSetCMemOwn(false);
        ServiceToolLibJNI.LogHandlerProxy_change_ownership(this, this.swigCPtr, false);
    }

    protected void swigSetCMemOwn(boolean own) {
        this.swigCMemOwn = own;
    }

    /**
     * Makes a later delete or finalize free the native handler, and reports the change to native
     * code.
     */
    public void swigTakeOwnership() {
        swigSetCMemOwn(true);
        ServiceToolLibJNI.LogHandlerProxy_change_ownership(this, this.swigCPtr, true);
    }

    public LogHandlerProxy() {
        this(ServiceToolLibJNI.new_LogHandlerProxy(), true);
        ServiceToolLibJNI.LogHandlerProxy_director_connect(this, this.swigCPtr, true, true);
    }
}
