/*
 * Java-side handle for a native callback object managed through ServiceToolLibJNI, holding its
 * address and whether Java owns that memory. The no-argument constructor creates the native object
 * as owned and then connects this instance to it. delete, finalize and swigDirectorDisconnect all
 * end in one guarded release.
 */
package nl.peldevel.service_tool_async;

public class CacheConfigurationDataCallbackProxy {
    private transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected CacheConfigurationDataCallbackProxy(long cPtr, boolean memOwn) {
        this.swigCMemOwn = memOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(CacheConfigurationDataCallbackProxy proxy) {
        return proxy == null ? 0 : proxy.swigCPtr;
    }

    public synchronized void delete() {
        // Reading the address once and zeroing it afterwards makes repeated calls, including from
        // finalize, do nothing.
        long ptr = this.swigCPtr;
        if (ptr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                ServiceToolLibJNI.delete_CacheConfigurationDataCallbackProxy(ptr);
            }
            this.swigCPtr = 0;
        }
    }

    @Override
    protected void finalize() {
        delete();
    }

    public void onCacheConfigurationData(byte[] cacheConfiguration, long destSize, long numConfigurations, String dateTime) {
        ServiceToolLibJNI.CacheConfigurationDataCallbackProxy_onCacheConfigurationData(this.swigCPtr, this, cacheConfiguration, destSize, numConfigurations, dateTime);
    }

    /**
     * Ownership is dropped first, so the delete that follows only forgets the address and never
     * frees native memory.
     */
    protected void swigDirectorDisconnect() {
        swigSetCMemOwn(false);
        delete();
    }

    public void swigReleaseOwnership() {
        swigSetCMemOwn(false);
        ServiceToolLibJNI.CacheConfigurationDataCallbackProxy_change_ownership(this, this.swigCPtr, false);
    }

    protected void swigSetCMemOwn(boolean own) {
        this.swigCMemOwn = own;
    }

    public void swigTakeOwnership() {
        swigSetCMemOwn(true);
        ServiceToolLibJNI.CacheConfigurationDataCallbackProxy_change_ownership(this, this.swigCPtr, true);
    }

    public CacheConfigurationDataCallbackProxy() {
        this(ServiceToolLibJNI.new_CacheConfigurationDataCallbackProxy(), true);
        // Runs after this(...) has stored swigCPtr, since the connect call passes that address.
        ServiceToolLibJNI.CacheConfigurationDataCallbackProxy_director_connect(this, this.swigCPtr, true, true);
    }
}
