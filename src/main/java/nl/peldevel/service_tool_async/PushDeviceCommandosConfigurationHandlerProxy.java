/*
 * Java handle for a native device-commandos configuration handler, storing its address and whether
 * Java owns it. The no-argument constructor allocates the native handler, marks it owned and
 * connects this object, and onPushDeviceCommandosConfiguration then forwards five values with the
 * stored address through ServiceToolLibJNI. Release happens in delete, which finalize and
 * swigDirectorDisconnect also call.
 */
package nl.peldevel.service_tool_async;

public class PushDeviceCommandosConfigurationHandlerProxy {
    private transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected PushDeviceCommandosConfigurationHandlerProxy(long cPtr, boolean memOwn) {
        this.swigCMemOwn = memOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(PushDeviceCommandosConfigurationHandlerProxy proxy) {
        return proxy == null ? 0 : proxy.swigCPtr;
    }

    /**
     * Synchronized, and the address is zeroed after use, so a second call from any thread or from
     * finalize frees nothing.
     */
    public synchronized void delete() {
        long ptr = this.swigCPtr;
        if (ptr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                ServiceToolLibJNI.delete_PushDeviceCommandosConfigurationHandlerProxy(ptr);
            }
            this.swigCPtr = 0;
        }
    }

    @Override
    protected void finalize() {
        delete();
    }

    /**
     * The four int values and the short coolingSetPoint are passed in this same order, with no
     * range checks here.
     */
    public void onPushDeviceCommandosConfiguration(int modulationLevel, int airThroughput, int coIdsPpm, int opentherm, short coolingSetPoint) {
        ServiceToolLibJNI.PushDeviceCommandosConfigurationHandlerProxy_onPushDeviceCommandosConfiguration(this.swigCPtr, this, modulationLevel, airThroughput, coIdsPpm, opentherm, coolingSetPoint);
    }

    protected void swigDirectorDisconnect() {
        swigSetCMemOwn(false);
        delete();
    }

    public void swigReleaseOwnership() {
        swigSetCMemOwn(false);
        ServiceToolLibJNI.PushDeviceCommandosConfigurationHandlerProxy_change_ownership(this, this.swigCPtr, false);
    }

    protected void swigSetCMemOwn(boolean own) {
        this.swigCMemOwn = own;
    }

    public void swigTakeOwnership() {
        swigSetCMemOwn(true);
        ServiceToolLibJNI.PushDeviceCommandosConfigurationHandlerProxy_change_ownership(this, this.swigCPtr, true);
    }

    public PushDeviceCommandosConfigurationHandlerProxy() {
        this(ServiceToolLibJNI.new_PushDeviceCommandosConfigurationHandlerProxy(), true);
        ServiceToolLibJNI.PushDeviceCommandosConfigurationHandlerProxy_director_connect(this, this.swigCPtr, true, true);
    }
}
