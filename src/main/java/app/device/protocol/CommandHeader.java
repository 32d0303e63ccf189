/*
 * Builds the 8-byte header that goes before a device command: the command id in byte 0, the
 * channel in byte 4 and the low byte of the sub-command in byte 5, with every other byte zero.
 * Every constructor ends in assign, which rebuilds the whole array. setSignature then adds a
 * marker at offset 6 to a header that is already built.
 */
package app.device.protocol;

import java.util.Arrays;

public class CommandHeader {
    int commandId = 0;
    int channel = 0;
    int subCommand = 0;
    byte[] bytes = new byte[8];

    public CommandHeader(int commandId) {
        this.assign(commandId, 0, 0);
    }

    private void assign(int commandId, int channel, int subCommand) {
        this.commandId = commandId;
        this.channel = channel;
        this.subCommand = subCommand;
        // Clearing first means no byte from an earlier value survives; the casts keep only the low
        // 8 bits, so a command id of 300 is stored as 44.
        Arrays.fill(this.bytes, (byte)0);
        this.bytes[0] = (byte)this.commandId;
        this.bytes[4] = (byte)this.channel;
        this.bytes[5] = (byte)(this.subCommand & 255);
    }

    /**
     * Returns the live array, not a copy, so a caller's writes change this header.
     */
    public byte[] getBytes() {
        return this.bytes;
    }

    public CommandHeader(int commandId, int channel) {
        this.commandId = commandId;
        this.channel = channel;
        this.assign(commandId, channel, 0);
    }

    // Writes the first two bytes of the fixed marker 1283 at offset 6.
    public void setSignature() {
        byte[] val = ByteUtil.intToBytes(1283);
        System.arraycopy(val, 0, this.bytes, 6, 2);
    }

    public CommandHeader(int commandId, int channel, int subCommand) {
        this.assign(commandId, channel, subCommand);
    }
}
