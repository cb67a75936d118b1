/*
 * Null-tolerant static helpers for equality, hashing, string conversion, comparison and null
 * checks. deepEquals walks into nested Object arrays and compares primitive arrays element by
 * element with Arrays.equals. The class cannot be instantiated, because the private constructor
 * throws even when it is reached by reflection.
 */
package nl.peldevel.servicetoolapp.util;

import java.util.Arrays;
import java.util.Comparator;

public final class Objects {
    private Objects() {
        throw new AssertionError("No java.util.Objects instances for you!");
    }

    public static boolean equals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    /**
     * Same reference, including both null, is true. Exactly one null is false. Only when both are
     * non-null does it dispatch on the runtime array type.
     */
    public static boolean deepEquals(Object a, Object b) {
        if (a == b)
            return true;
        else if (a == null || b == null)
            return false;
        else
            return Objects.deepEquals0(a, b);
    }

    public static boolean deepEquals(Object[] a, Object[] b) {
        if(a == b) {
            return true;
        } else if((a == null) || (b == null)) {
            return false;
        } else {
            int length = a.length;
            if(b.length != length) {
                return false;
            }

            // Walks the arrays in step. Identical element references, including two nulls, are
            // skipped. A null in a against a non-null in b fails at once. Example: {new
            // int[]{1,2}} against {new int[]{1,2}} is true here, while plain equals would compare
            // the inner arrays by reference.
            for(int i = 0; i < length; i++) {
                Object e1 = a[i];
                Object e2 = b[i];

                if(e1 != e2) {
                    if(e1 == null) {
                        return false;
                    }

                    // Figure out whether the two elements are equal
                    boolean eq = Objects.deepEquals0(e1, e2);

                    if(!eq) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Requires a non-null a. Both values must be arrays of the same kind for element comparison.
     * Mixed kinds such as int[] against long[] fall through to a.equals(b), which for arrays is
     * reference identity, so the result is false.
     */
    static boolean deepEquals0(Object a, Object b) {
        return (a instanceof Object[] && b instanceof Object[])
                ? deepEquals((Object[]) a, (Object[]) b)
                : (a instanceof byte[] && b instanceof byte[])
                ? Arrays.equals((byte[]) a, (byte[]) b)
                : (a instanceof short[] && b instanceof short[])
                ? Arrays.equals((short[]) a, (short[]) b)
                : (a instanceof int[] && b instanceof int[])
                ? Arrays.equals((int[]) a, (int[]) b)
                : (a instanceof long[] && b instanceof long[])
                ? Arrays.equals((long[]) a, (long[]) b)
                : (a instanceof char[] && b instanceof char[])
                ? Arrays.equals((char[]) a, (char[]) b)
                : (a instanceof float[] && b instanceof float[])
                ? Arrays.equals((float[]) a, (float[]) b)
                : (a instanceof double[] && b instanceof double[])
                ? Arrays.equals((double[]) a, (double[]) b)
                : (a instanceof boolean[] && b instanceof boolean[])
                ? Arrays.equals((boolean[]) a, (boolean[]) b)
                : a.equals(b);
    }

    /**
     * Null hashes to 0, so null can be mixed into combined hashes.
     */
    public static int hashCode(Object o) {
        return (o != null) ? o.hashCode() : 0;
    }

    public static int hash(Object... values) {
        // The result depends on element order and on each element's hashCode. hash() with no
        // arguments gives 1, and a null array gives 0.
        return Arrays.hashCode(values);
    }

    public static String toString(Object o) {
        // Null becomes the text "null".
        return String.valueOf(o);
    }

    public static String toString(Object o, String nullDefault) {
        return (o != null) ? o.toString() : nullDefault;
    }

    public static <T> int compare(T a, T b, Comparator<? super T> c) {
        // Identical references, including both null, return 0 without calling the comparator. Any
        // other null is passed to c.
        return (a == b) ? 0 : c.compare(a, b);
    }

    /**
     * Returns its argument so a check can sit inline in an assignment or call.
     */
    public static <T> T requireNonNull(T obj) {
        if (obj == null)
            throw new NullPointerException();
        return obj;
    }

    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null)
            throw new NullPointerException(message);
        return obj;
    }
}
