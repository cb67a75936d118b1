/*
 * Both tables are sized from BusType.values() and hold the same numbering, CANIP20 as 1 and LEGACY
 * as 2, leaving CANIP18 and any other constant at 0.
 */
package nl.peldevel.bleparserlibrary.protocol.stl.mapping;

import nl.peldevel.bleparserlibrary.protocol.stl.BusType;

// Ordinal-to-case tables for switches over BusType.
public final class LegacyBusTypeSwitchMap {
    public static final int[] $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType = new int[BusType.values().length];
    public static final int[] $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType$;

    static {
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType[BusType.CANIP20.ordinal()] = 1;
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType[BusType.LEGACY.ordinal()] = 2;
        // This final field has no initializer, so the static block assigns it once, giving it its
        // own array instead of sharing the first.
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType$ = new int[BusType.values().length];
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType$[BusType.CANIP20.ordinal()] = 1;
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType$[BusType.LEGACY.ordinal()] = 2;
    }
}
