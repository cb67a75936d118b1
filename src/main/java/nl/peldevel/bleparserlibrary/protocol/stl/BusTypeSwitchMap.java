/*
 * Two final tables map each BusType ordinal to a case number, both sized from BusType.values() so
 * every constant has a slot and unlisted ones stay 0.
 */
package nl.peldevel.bleparserlibrary.protocol.stl;

// Ordinal-to-case tables for switches over BusType.
public final class BusTypeSwitchMap {
    public static final int[] $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType = new int[BusType.values().length];
    public static final int[] $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType$;

    static {
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType[BusType.CANIP20.ordinal()] = 1;
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType[BusType.CANIP18.ordinal()] = 2;
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType[BusType.LEGACY.ordinal()] = 3;
        // Unlike the first table, this one numbers CANIP20 as 1 and LEGACY as 2, so CANIP18 reads
        // 0 here.
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType$ = new int[BusType.values().length];
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType$[BusType.CANIP20.ordinal()] = 1;
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$BusType$[BusType.LEGACY.ordinal()] = 2;
    }
}
