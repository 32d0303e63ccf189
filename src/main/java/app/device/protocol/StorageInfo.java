/*
 * Represents a storage record that is either decoded from a shared buffer at a given offset or
 * built for sending. The parsing constructor fills the numeric fields and leaves data null. The
 * (type, capacity) constructor fills a 12-byte request in data: record id 15 at byte 0, the type
 * at byte 2 and the capacity from ByteUtil.intToBytes at byte 8.
 */
package app.device.protocol;

import java.util.Arrays;

public class StorageInfo {
    int recordId = -1;
    int type = 0;
    int total = 0;
    int used = 0;
    int capacity = 0;
    byte[] data;

    public StorageInfo(byte[] buffer, int offset) {
        parse(buffer, offset);
    }

    private void reset() {
        if (this.data != null) {
            Arrays.fill(this.data, (byte)0);
        }
        // -1 marks a record that was not parsed.
        this.recordId = -1;
        this.type = 0;
        this.total = 0;
        this.used = 0;
        this.capacity = 0;
    }

    public void parse(byte[] buffer, int offset) {
        // The length check looks at the whole buffer, not at offset, so the caller must make sure
        // offset + 12 stays inside it.
        if (buffer == null || buffer.length < 12) {
            reset();
            return;
        }
        this.recordId = ByteUtil.readShort(buffer, offset + 0);
        this.type = ByteUtil.readShort(buffer, offset + 2);
        byte reserved = buffer[offset + 4];
        this.total = ByteUtil.readShort(buffer, offset + 6);
        this.used = ByteUtil.readInt(buffer, offset + 8);
        this.capacity = ByteUtil.readInt(buffer, offset + 8);
    }

    public byte[] getData() {
        return this.data;
    }

    public int getRecordId() {
        return this.recordId;
    }

    public int getCapacityKb() {
        // Integer division truncates: a capacity of 2047 gives 1.
        return this.capacity / 1024;
    }

    public int getTotal() {
        return this.total;
    }

    public int getUsed() {
        return this.used;
    }

    public int getUsedKb() {
        return this.used / 1024;
    }

    public int getType() {
        return this.type;
    }

    public StorageInfo(int type, int capacity) {
        this.recordId = 15;
        this.type = type;
        this.capacity = capacity;
        this.data = new byte[12];
        Arrays.fill(this.data, (byte)0);
		this.data[0] = (byte) this.recordId;
		this.data[2] = (byte) this.type;
        byte[] b = ByteUtil.intToBytes(capacity);
        // The copy length is whatever intToBytes returns, and it must fit in the 4 bytes after
        // offset 8.
        System.arraycopy(b, 0, this.data, 8, b.length);
    }

    public int getCapacity() {
        return this.capacity;
    }
}
