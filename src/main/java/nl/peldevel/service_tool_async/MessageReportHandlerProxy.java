/*
 * Java handle for a native message-report handler, keeping its address and an ownership flag. The
 * no-argument constructor allocates the native handler as owned and connects this object to it,
 * and onMessageReport sends one string through ServiceToolLibJNI with the stored address. Release
 * goes through delete, reached directly or from finalize and swigDirectorDisconnect.
 */
package nl.peldevel.service_tool_async;

public class MessageReportHandlerProxy {
    private transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected MessageReportHandlerProxy(long cPtr, boolean memOwn) {
        this.swigCMemOwn = memOwn;
        this.swigCPtr = cPtr;
    }

    /**
     * A null proxy yields 0, the same value delete leaves in a released proxy.
     */
    protected static long getCPtr(MessageReportHandlerProxy proxy) {
        return proxy == null ? 0 : proxy.swigCPtr;
    }

    public synchronized void delete() {
        long ptr = this.swigCPtr;
        if (ptr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                ServiceToolLibJNI.delete_MessageReportHandlerProxy(ptr);
            }
            this.swigCPtr = 0;
        }
    }

    @Override
    protected void finalize() {
        delete();
    }

    public void onMessageReport(String message) {
        ServiceToolLibJNI.MessageReportHandlerProxy_onMessageReport(this.swigCPtr, this, message);
    }

    protected void swigDirectorDisconnect() {
        swigSetCMemOwn(false);
        delete();
    }

    /**
     * Java stops owning the native handler first, then tells native code, so a later delete only
     * zeroes swigCPtr.
     */
    public void swigReleaseOwnership() {
        swigSetCMemOwn(false);
        ServiceToolLibJNI.MessageReportHandlerProxy_change_ownership(this, this.swigCPtr, false);
    }

    protected void swigSetCMemOwn(boolean own) {
        this.swigCMemOwn = own;
    }

    public void swigTakeOwnership() {
        swigSetCMemOwn(true);
        ServiceToolLibJNI.MessageReportHandlerProxy_change_ownership(this, this.swigCPtr, true);
    }

    public MessageReportHandlerProxy() {
        this(ServiceToolLibJNI.new_MessageReportHandlerProxy(), true);
        ServiceToolLibJNI.MessageReportHandlerProxy_director_connect(this, this.swigCPtr, true, true);
    }
}
