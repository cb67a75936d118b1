/*
 * Checks RubChecksum's one-byte header sum and its two-byte frame CRC. The frame CRC puts the high
 * byte first, the reverse of the segment CRC16Modbus in BleParserLibraryTest.
 */
package nl.peldevel.bleparserlibrary.protocol.rub;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RubChecksumTest {
    @Test
    public void headerChecksumFoldsTheCarryAndInverts() {
        // 0xFF + 0x02 = 0x101. Folding the carry gives 0x01 + 0x01 = 0x02, and inverting gives
        // 0xFD.
        assertEquals((byte) 0xFD, RubChecksum.INSTANCE.headerChecksum(new byte[]{(byte) 0xFF, 0x02}));
    }

    @Test
    public void frameChecksumIsCrc16ModbusHighByteFirst() {
        // CRC-16/MODBUS of "123456789" is 0x4B37
        kotlin.Pair<Byte, Byte> crc = RubChecksum.INSTANCE.frameChecksum("123456789".getBytes());
        assertEquals((byte) 0x4B, (byte) crc.getFirst());
        assertEquals((byte) 0x37, (byte) crc.getSecond());
    }
}
