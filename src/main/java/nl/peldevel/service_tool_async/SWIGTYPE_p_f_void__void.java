/*
 * Minimal opaque handle for a native address that is never freed from Java; getCPtr returns it, or
 * 0 for null.
 */
package nl.peldevel.service_tool_async;

public class SWIGTYPE_p_f_void__void {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_void__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_void__void() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_f_void__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
