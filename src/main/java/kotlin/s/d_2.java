/*
 * Each static method on d_2 forwards its arguments unchanged to the same-named static method of
 * the parent f_2 and returns that result, adding no logic of its own.
 */
package kotlin.s;

public final class d_2 extends f_2 {
    public static int a(int first, int second) {
        return f_2.a(first, second);
    }

    public static long b(long first, long second) {
        return f_2.b(first, second);
    }

    public static int c(int first, int second) {
        return f_2.c(first, second);
    }

    public static long d(long first, long second) {
        return f_2.d(first, second);
    }

    public static int e(int value, int minimum, int maximum) {
        return f_2.e(value, minimum, maximum);
    }

    /**
     * No check that start is at most endInclusive is made here.
     */
    public static a_2 f(int start, int endInclusive) {
        return f_2.f(start, endInclusive);
    }

    public static c_2 g(int start, int end) {
        return f_2.g(start, end);
    }
}
