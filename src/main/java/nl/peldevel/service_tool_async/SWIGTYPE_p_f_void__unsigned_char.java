/*
 * Stores a native address without owning it; the no-argument constructor leaves it at 0, which
 * getCPtr also returns for null.
 */
package nl.peldevel.service_tool_async;

public class SWIGTYPE_p_f_void__unsigned_char {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_void__unsigned_char(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_void__unsigned_char() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_f_void__unsigned_char obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
