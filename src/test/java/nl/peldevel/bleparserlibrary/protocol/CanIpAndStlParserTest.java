/*
 * Tests the CAN-IP message decoder and the STL legacy framing. CanIpMessageParser must read a
 * CAN-IP 20 write into its fields and refuse input that is too short. STLParser must add a header
 * in front of a CAN-IP message and remove it again, and must refuse a frame whose first byte is
 * not the expected version.
 */
package nl.peldevel.bleparserlibrary.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import nl.peldevel.bleparserlibrary.protocol.canip.CanIpMessage;
import nl.peldevel.bleparserlibrary.protocol.canip.CanIpMessageParser;
import nl.peldevel.bleparserlibrary.protocol.canip.CanIpMessageType;
import nl.peldevel.bleparserlibrary.protocol.stl.STLParser;

public class CanIpAndStlParserTest {

    /**
     * Takes ints so that values such as 0xAA need no casts. Each value keeps only its low 8 bits.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void canIp20WriteIsReadInTheCanIp18Layout() {
        // CAN-IP 20 prefix 02 00, then line 0, generic purpose, write, a dropped byte, node 7,
        // object 0x1234, sub-index 1 and a two-byte payload
        CanIpMessage message = CanIpMessageParser.INSTANCE.parse(bytes(0x02, 0x00, 0x00, 0x00, 0x04, 0xAA, 0x07, 0x12, 0x34, 0x01, 0x55, 0x66));
        assertEquals(CanIpMessageType.WRITE, message.getType());
        assertEquals(7, message.getNodeID());
        // The two object id bytes are kept in their wire order, 0x12 then 0x34.
        assertArrayEquals(bytes(0x12, 0x34), message.getObjectID());
        assertEquals(1, message.getSubIndex());
        assertArrayEquals(bytes(0x55, 0x66), message.getPayload());
    }

    @Test
    public void shortGenericCanIpMessageIsRefused() {
        // Four bytes are too few for a generic message, so the parser throws
        // InvalidLengthException instead of returning a partial message.
        assertThrows(InvalidLengthException.class, () -> CanIpMessageParser.INSTANCE.parse(bytes(0x00, 0x00, 0x00, 0x01)));
    }

    @Test
    public void stlFrameOfACanIp20MessageAndBack() throws Exception {
        byte[] frame = STLParser.INSTANCE.convertToLegacy(bytes(0x02, 0xAA, 0xBB));
        // Eight header bytes come before the unchanged three message bytes, 11 bytes in all.
        assertArrayEquals(bytes(0x01, 0x01, 0x00, 0x06, 0x00, 0x00, 0x00, 0x00, 0x02, 0xAA, 0xBB), frame);
        // Removing the header returns exactly the original three bytes.
        assertArrayEquals(bytes(0x02, 0xAA, 0xBB), STLParser.INSTANCE.convertToCanip(frame));
    }

    @Test
    public void stlFrameWithAnotherVersionIsRefused() {
        // This is the valid frame layout with the first byte 0x02 instead of 0x01.
        assertThrows(STLParser.Error.InvalidMessageVersion.class,
                () -> STLParser.INSTANCE.convertToCanip(bytes(0x02, 0x01, 0x00, 0x06, 0x00, 0x00, 0x00, 0x00, 0x01, 0xAA)));
    }
}
