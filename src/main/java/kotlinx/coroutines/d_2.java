/*
 * Both methods forward scope, context, start and block unchanged to e_2 and return its e1; b also
 * passes mask and marker along untouched.
 */
package kotlinx.coroutines;

public final class d_2 {
    public static final e1 a(c0 scope, kotlin.p.g_2 context, e0 start, kotlin.r.b.p<? super c0, ? super kotlin.p.d_2<? super kotlin.m>, ? extends Object> block) {
        return e_2.a(scope, context, start, block);
    }

    public static e1 b(c0 scope, kotlin.p.g_2 context, e0 start, kotlin.r.b.p block, int mask, Object marker) {
        return e_2.b(scope, context, start, block, mask, marker);
    }
}
