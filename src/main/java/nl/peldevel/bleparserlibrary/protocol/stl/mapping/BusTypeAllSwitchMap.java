/*
 * The single table is sized from BusType.values() and gives CANIP20, CANIP18 and LEGACY the case
 * numbers 1, 2 and 3; any other BusType constant keeps the default 0.
 */
package nl.peldevel.bleparserlibrary.protocol.stl.mapping;

import nl.peldevel.bleparserlibrary.protocol.stl.BusType;

// Ordinal-to-case table for switches over BusType.
public final class BusTypeAllSwitchMap {
    public static final int[] $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType = new int[BusType.values().length];

    static {
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType[BusType.CANIP20.ordinal()] = 1;
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType[BusType.CANIP18.ordinal()] = 2;
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType[BusType.LEGACY.ordinal()] = 3;
    }
}
