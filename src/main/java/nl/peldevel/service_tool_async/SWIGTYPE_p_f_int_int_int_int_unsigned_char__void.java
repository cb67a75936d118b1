/*
 * Opaque holder for a native pointer that Java only stores and returns through getCPtr; with no
 * delete, Java never frees it.
 */
package nl.peldevel.service_tool_async;

public class SWIGTYPE_p_f_int_int_int_int_unsigned_char__void {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_int_int_int_int_unsigned_char__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_int_int_int_int_unsigned_char__void() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_f_int_int_int_int_unsigned_char__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
