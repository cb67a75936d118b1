/*
 * The table is sized from BusType.values() and numbers CANIP20 as 1 and LEGACY as 2, so CANIP18
 * and any other constant read the default 0.
 */
package nl.peldevel.bleparserlibrary.protocol.stl.mapping;

import nl.peldevel.bleparserlibrary.protocol.stl.BusType;

// Ordinal-to-case table for switches over BusType.
public final class BusTypeTwoSwitchMap {
    public static final int[] $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType = new int[BusType.values().length];

    static {
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType[BusType.CANIP20.ordinal()] = 1;
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType[BusType.LEGACY.ordinal()] = 2;
    }
}
