/*
 * Tests BleParserLibrary in both directions. It splits an outgoing RUB frame into BLE segments and
 * rebuilds frames from incoming segments, refuses frames whose checksum is wrong, computes the
 * segment checksum, and encrypts the unlock answer. Test frames come from frame(size), which wraps
 * a generated payload with RubParser.
 */
package nl.peldevel.bleparserlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import nl.peldevel.bleparserlibrary.ble.BleProtocol;
import nl.peldevel.bleparserlibrary.ble.CRC16Modbus;
import nl.peldevel.bleparserlibrary.protocol.rub.RubParser;
import nl.peldevel.bleparserlibrary.protocol.rub.RubPayloadProtocol;

public class BleParserLibraryTest {

    /**
     * Payload byte i is i*7 cut to 8 bits. For example, i = 40 gives 280, stored as 0x18.
     */
    private static byte[] frame(int size) {
        byte[] payload = new byte[size];
        for (int i = 0; i < size; i++) payload[i] = (byte) (i * 7);
        return RubParser.INSTANCE.wrapSingleRubMessage(RubPayloadProtocol.CAN_IP_2_0, payload, false, 0);
    }

    @Test
    public void aFrameIsSplitIntoCountedSegmentsAndJoinedAgain() {
        BleParserLibrary codec = new BleParserLibrary();
        byte[] frame = frame(45);
        SendMessage message = codec.parseSendBleMessage(frame);
        assertEquals(BleProtocol.Transparent.REQUEST, message.getCharacteristicUuid());
        // 0x01 + 45 payload bytes + 2 CRC bytes = 48 bytes in 19-byte slices behind a counter byte
        List<byte[]> segments = message.getMessages();
        // The 48 bytes split into 19, 19 and 10, which gives three segments.
        assertEquals(3, segments.size());
        // Counters run 0, then 1, and the last segment carries 0xFF instead of 2.
        assertEquals(0, segments.get(0)[0]);
        assertEquals(1, segments.get(1)[0]);
        assertEquals((byte) 0xFF, segments.get(2)[0]);
        // Right after the counter comes the frame's leading 0x01.
        assertEquals(1, segments.get(0)[1]);

        // the gateway answers in the same segment form: only the last segment completes the frame
        assertArrayEquals(new byte[0], codec.parseReceivedBleMessage(segments.get(0)).get(0));
        // The codec keeps partial frames between calls, so the same instance must receive all
        // segments in order. An empty array means the frame is not complete yet.
        assertArrayEquals(new byte[0], codec.parseReceivedBleMessage(segments.get(1)).get(0));
        List<byte[]> frames = codec.parseReceivedBleMessage(segments.get(2));
        assertEquals(1, frames.size());
        assertArrayEquals(frame, frames.get(0));
    }

    @Test
    public void aFrameWithABadChecksumIsRefused() {
        byte[] frame = frame(10);
        // XOR with 0x55 changes four bits of the last checksum byte, so the frame is certain to
        // differ from a valid one.
        frame[frame.length - 1] ^= 0x55;
        try {
            new BleParserLibrary().parseSendBleMessage(frame);
            fail("a frame with a bad checksum was accepted");
        } catch (Exception expected) {
            // The exact message text is compared, so rewording the exception breaks this test.
            assertEquals("Failed to unwrap RUB message. Details: message checksum does not match.", expected.getMessage());
        }
    }

    @Test
    public void segmentChecksumIsCrc16ModbusLowByteFirst() {
        // CRC-16/MODBUS of "123456789" is 0x4B37. The segment form sends the low byte first: 0x37,
        // then 0x4B.
        assertArrayEquals(new byte[]{0x37, 0x4B}, CRC16Modbus.INSTANCE.calculateChecksum("123456789".getBytes()));
    }

    @Test
    public void unlockAnswerIsTheChallengeEncryptedWithTheSerial() {
        // serial 0x12345678 and challenge 0x9ABCDEF0, both little endian
        byte[] request = {0x78, 0x56, 0x34, 0x12, (byte) 0xF0, (byte) 0xDE, (byte) 0xBC, (byte) 0x9A};
        byte[] expected = {0x04, (byte) 0x9f, 0x2b, 0x3f, 0x7a, (byte) 0x99, 0x59, (byte) 0xac, 0x25};
        // The 8-byte request yields a 9-byte answer.
        assertArrayEquals(expected, new BleParserLibrary().encrypt(request));
    }
}
