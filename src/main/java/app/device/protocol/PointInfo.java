package app.device.protocol;

public class PointInfo {
    int xPos = 0;
    int yPos = 0;

    private void resetPosition() {
        this.xPos = 0;
        this.yPos = 0;
    }

    // Little-endian 16-bit x at offset 0 and y at offset 2; shorter input resets both.
    public void parse(byte[] value) {
        // Only bytes 0 to 3 are read, but anything under 16 bytes is treated as invalid.
        if (value == null || value.length < 16) {
            resetPosition();
        } else {
            // Each byte is masked to unsigned, so x runs 0 to 65535: bytes {0x10, 0x02} give
            // 0x0210 = 528.
            this.xPos = ((((int) value[1]) & 255) << 8) | (((int) value[0]) & 255);
            this.yPos = (((int) value[3]) & 255) << 8;
            this.yPos |= value[2] & 255;
        }
    }

    public int getYPos() {
        return this.yPos;
    }

    public int getXPos() {
        return this.xPos;
    }

    // As the auth head of a stream packet, the first field is the auth type.
    public int getAuthType() {
        return this.xPos;
    }
}
