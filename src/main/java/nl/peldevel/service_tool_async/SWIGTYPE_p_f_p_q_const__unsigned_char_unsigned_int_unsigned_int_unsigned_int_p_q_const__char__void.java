/*
 * Opaque wrapper around a native address with nothing beyond construction and getCPtr, so Java
 * code can only hold it and hand it on.
 */
package nl.peldevel.service_tool_async;

public class SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int_p_q_const__char__void {
  private transient long swigCPtr;
  
  /**
   * futureUse is accepted but not used.
   */
  protected SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int_p_q_const__char__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int_p_q_const__char__void() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int_p_q_const__char__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
