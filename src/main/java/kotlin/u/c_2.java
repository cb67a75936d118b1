/*
 * Each method calls one same-named helper in d_2, k, l or m with its arguments unchanged and
 * returns that result, so all string parsing, searching, replacing and appending behaviour is
 * decided by those classes.
 */
package kotlin.u;

import java.io.IOException;

public final class c_2 extends o {
    /**
     * Any IOException raised while appending is not caught here and reaches the caller.
     */
    public static <T> void a(Appendable appendable, T element, kotlin.r.b.l<? super T, ? extends CharSequence> transform) throws IOException {
        d_2.a(appendable, element, transform);
    }

    /**
     * The return type is a boxed Integer, so a null from k.b reaches the caller as null.
     */
    public static Integer b(String str) {
        return k.b(str);
    }

    public static Long d(String str) {
        return k.d(str);
    }

    /**
     * mask and marker are not read here; they go to the callee as given.
     */
    public static String h(String str, char oldChar, char newChar, boolean ignoreCase, int mask, Object marker) {
        return l.h(str, oldChar, newChar, ignoreCase, mask, marker);
    }

    public static boolean j(String str, String prefix, boolean ignoreCase, int mask, Object marker) {
        return l.j(str, prefix, ignoreCase, mask, marker);
    }

    public static boolean l(CharSequence sequence, char ch, boolean ignoreCase, int mask, Object marker) {
        return m.l(sequence, ch, ignoreCase, mask, marker);
    }

    public static int p(CharSequence sequence, char ch, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return m.p(sequence, ch, startIndex, ignoreCase, mask, marker);
    }

    public static int u(CharSequence sequence, String string, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return m.u(sequence, string, startIndex, ignoreCase, mask, marker);
    }

    public static String y(String str, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        return m.y(str, delimiter, missingDelimiterValue, mask, marker);
    }
}
