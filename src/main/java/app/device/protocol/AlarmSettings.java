/*
 * Holds one alarm record as separate bytes. parse fills them from a received array, and the
 * constructor calls parse. toBytes writes them back into a 16-byte array at the same positions. A
 * parse followed by toBytes therefore reproduces the input, except bytes 7 and 15, which always
 * come out zero.
 */
package app.device.protocol;

public class AlarmSettings
{
  private byte weekdayMask = 0;
  private byte startHour = 0;
  private byte startMinute = 0;
  private byte endHour = 0;

  private byte retryCount = 0;
  private byte zoneMask = 0;
  private byte sensitivity = 0;
  private byte channel = 0;

  private byte delay = 0;
  private byte reservedA = 0;
  private byte reservedB = 0;
  private byte reservedC = 0;

  private byte reservedD = 0;
  private byte enabledFlag = 0;

  public AlarmSettings(byte[] data) {
    parse(data);
  }

  /**
   * The input needs at least 15 bytes, because index 14 is read; a shorter array throws
   * ArrayIndexOutOfBoundsException. Byte 7 is never read.
   */
  public void parse(byte[] data)
  {
    this.weekdayMask = data[0];
    this.startHour = data[1];
    this.startMinute = data[2];
    this.endHour = data[3];
    this.retryCount = data[4];
    this.zoneMask = data[5];
    this.sensitivity = data[6];
    this.channel = data[8];
    this.delay = data[9];
    this.reservedA = data[10];
    this.reservedB = data[11];
    this.reservedC = data[12];
    this.reservedD = data[13];
    this.enabledFlag = data[14];
  }

  /**
   * The stored count is one above the value reported, so a stored 3 gives 2. A stored 0 gives 0,
   * and so does a byte above 127, because it reads as negative.
   */
  public int getRetryCount() {
    if (this.retryCount > 0) {
      return this.retryCount - 1;
    }
    return 0;
  }

  public boolean isEnabled()
  {
    // Only the exact value 1 counts as enabled; any other byte reads as disabled.
    return this.enabledFlag == 1;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabledFlag = ((byte)(enabled ? 1 : 0));
  }

  public byte[] toBytes()
  {
    // Positions 7 and 15 are never assigned, so they stay zero.
    byte[] data = new byte[16];

    data[0] = weekdayMask;
    data[1] = startHour;
    data[2] = startMinute;
    data[3] = endHour;

    data[4] = retryCount;
    data[5] = zoneMask;
    data[6] = sensitivity;
    data[8] = channel;

    data[9] = delay;
    data[10] = reservedA;
    data[11] = reservedB;
    data[12] = reservedC;

    data[13] = reservedD;
    data[14] = enabledFlag;

    return data;
  }
}
