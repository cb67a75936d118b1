/*
 * Two final tables map each DeviceType ordinal to a case number; both are sized from
 * DeviceType.values(), so every constant has a slot and any constant left unassigned reads 0.
 */
package nl.peldevel.bleparserlibrary.protocol.stl;

// Ordinal-to-case tables for switches over DeviceType.
public final class DeviceTypeSwitchMap {
    public static final int[] $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$DeviceType = new int[DeviceType.values().length];
    public static final int[] $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$DeviceType$;

    static {
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$DeviceType[DeviceType.PELDEVEL.ordinal()] = 1;
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$DeviceType[DeviceType.AVANTA.ordinal()] = 2;
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$DeviceType[DeviceType.MCBA.ordinal()] = 3;
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$DeviceType[DeviceType.SIEMENSBSB.ordinal()] = 4;
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$DeviceType[DeviceType.BERTELLI.ordinal()] = 5;
        // BDRPLATFORM is 6 and LMU is 7 in this table only.
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$DeviceType[DeviceType.BDRPLATFORM.ordinal()] = 6;
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$DeviceType[DeviceType.LMU.ordinal()] = 7;
        // The second table has no BDRPLATFORM entry, so BDRPLATFORM reads 0 here and LMU becomes
        // 6; for example LMU's ordinal gives 7 in the first table but 6 in this one, so case
        // numbers from one table cannot be used with the other.
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$DeviceType$ = new int[DeviceType.values().length];
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$DeviceType$[DeviceType.PELDEVEL.ordinal()] = 1;
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$DeviceType$[DeviceType.AVANTA.ordinal()] = 2;
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$DeviceType$[DeviceType.MCBA.ordinal()] = 3;
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$DeviceType$[DeviceType.SIEMENSBSB.ordinal()] = 4;
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$DeviceType$[DeviceType.BERTELLI.ordinal()] = 5;
        $SwitchMap$nl$peldevel$bleparserlibrary$protocol$stl$DeviceType$[DeviceType.LMU.ordinal()] = 6;
    }
}
