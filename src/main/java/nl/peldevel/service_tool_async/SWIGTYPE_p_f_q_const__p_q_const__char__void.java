/*
 * Holds an opaque pointer value as a long. The no-argument constructor leaves it zero, the boolean
 * flag is never read, and getCPtr returns zero for null.
 */
package nl.peldevel.service_tool_async;

public class SWIGTYPE_p_f_q_const__p_q_const__char__void {
  private transient long swigCPtr;

  protected SWIGTYPE_p_f_q_const__p_q_const__char__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_q_const__p_q_const__char__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_q_const__p_q_const__char__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
