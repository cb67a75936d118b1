/*
 * Keeps a native address so it can be passed back to native code; the boolean constructor argument
 * is ignored.
 */
package nl.peldevel.service_tool_async;

public class SWIGTYPE_p_f_p_q_const__char__void {
  private transient long swigCPtr;
  
  protected SWIGTYPE_p_f_p_q_const__char__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }
  
  /**
   * Address 0 stands for no pointer.
   */
  protected SWIGTYPE_p_f_p_q_const__char__void() {
    swigCPtr = 0;
  }
  
  protected static long getCPtr(SWIGTYPE_p_f_p_q_const__char__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
