/*
 * Reads a signal level from the byte after offset and reports it unsigned as 0 to 255. A missing
 * array, or one shorter than 8 bytes, gives the default 4.
 */
package app.device.protocol;

public class SignalLevel
{
  byte level = 4;

  public void parse(byte[] data, int offset)
  {
    if ((data == null) || (data.length < 8)) {
      this.level = 4;
      return;
    }

    byte n2 = data[offset];
    this.level = data[(offset + 1)];
  }

  public int getLevel()
  {
    return this.level & 0xFF;
  }
}
