/*
 * Static helpers for null-tolerant equality and for hashing several values at once.
 */
package nl.peldevel.servicetoolapp.util;

import java.util.Arrays;

public final class ObjectHelper
{
    public static boolean equal(Object fst, Object snd)
    {
        // Two nulls count as equal.
        return (fst == snd || (fst != null && fst.equals(snd)));
    }

    public static int hash(Object...elements)
    {
        return Arrays.hashCode(elements);
    }
}
