/*
 * Carries a native address as an opaque value; getCPtr yields it, or 0 for null, and nothing here
 * reads or releases what it points to.
 */
package nl.peldevel.service_tool_async;

public class SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int__void {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  /**
   * Yields an empty handle with address 0.
   */
  protected SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int__void() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
