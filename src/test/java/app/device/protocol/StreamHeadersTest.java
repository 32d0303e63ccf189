/*
 * Checks that PacketReader reads the 4-byte stream head, and that IoCtrlHeader and FrameHeader
 * read the 16-byte head that follows it from offset 4. Each test writes a packet by hand, loads or
 * parses it, and compares the fields read back.
 */
package app.device.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StreamHeadersTest {

    /** A packet laid out the way JswP2PCmd.sendIOCtrl writes it: 4-byte head, 16-byte IOCTRL head. */
    @Test
    public void ioctrlPacketHeadsReadBack() {
        byte[] packet = new byte[20 + 300];
        // intToBytes fills bytes 0 to 3, then byte 3 is replaced by the stream type, so the size
        // must fit bytes 0 to 2: 316 does and reads back whole.
        System.arraycopy(ByteUtil.intToBytes(300 + 16), 0, packet, 0, 4);
        packet[3] = 2;                  // stream type
        packet[4] = 0x0b;               // IOCTRL type 0x010b
        packet[5] = 0x01;
        // Type and length are written low byte first: 0x0b then 0x01 reads as 0x010b, and 300
        // splits into 0x2C and 0x01.
        packet[6] = (byte)(300 & 0xFF); // data length 300
        packet[7] = (byte)(300 >> 8);
        packet[8] = (byte)0xA5;         // XOR key

        PacketReader head = new PacketReader();
        head.load(packet);
        assertEquals(2, head.getStreamType());
        assertEquals(316, head.getPayloadSize());

        IoCtrlHeader ioctrl = new IoCtrlHeader();
        ioctrl.parse(packet, 4);
        assertEquals(0x010b, ioctrl.getIoCtrlType());
        assertEquals(300, ioctrl.getDataLength());
        assertEquals((byte)0xA5, ioctrl.getKey());
    }

    /** Frame sizes pass 64 KB, so the 3-byte payload size and the 4-byte frame length must hold them. */
    @Test
    public void largeFrameSizesReadBack() {
        byte[] packet = new byte[20];
        System.arraycopy(ByteUtil.intToBytes(200000 + 16), 0, packet, 0, 4);
        packet[3] = 1;
        packet[8] = 7;
        // The frame length sits at packet offset 12 (header offset 8) as four bytes; 200000 would
        // not fit the two bytes the IOCTRL length uses.
        System.arraycopy(ByteUtil.intToBytes(200000), 0, packet, 12, 4);

        PacketReader head = new PacketReader();
        head.load(packet);
        // 200016 is below 2^24 = 16777216, so the three-byte size still holds it.
        assertEquals(200016, head.getPayloadSize());
        FrameHeader frame = new FrameHeader();
        frame.parse(packet, 4);
        assertEquals(200000, frame.getDataLength());
        assertEquals(7, frame.getKey());
    }
}
