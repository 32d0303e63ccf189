/*
 * Decodes a parameter record: a type byte at offset 0, then two ints read by ByteUtil.readInt at
 * offsets 1 and 5. The constructor parses at once, so a null or empty array fails during
 * construction.
 */
package app.device.protocol;

public class ParamInfo {
    private int firstValue;
    private int secondValue;
    private int type = 0;

    public ParamInfo(byte[] data) {
        this.parse(data);
    }

    public void parse(byte[] data) {
        this.type = data[0] & 255;
        this.firstValue = ByteUtil.readInt(data, 1);
        this.secondValue = ByteUtil.readInt(data, 5);
    }

    public int getFirstValue() {
        return this.firstValue;
    }

    public int getSecondValue() {
        return this.secondValue;
    }

    public int getType() {
        return this.type;
    }
}
