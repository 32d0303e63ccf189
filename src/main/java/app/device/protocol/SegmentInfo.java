/*
 * Reads three little-endian 32-bit integers from consecutive positions starting at offset. When
 * the array is missing or shorter than 16 bytes, the values fall back to 1, 0 and 0.
 */
package app.device.protocol;

public class SegmentInfo
{
  int timestampA = 1;
  int timestampB = 0;
  int flags = 0;

  private void reset()
  {
    timestampA = 1;
    timestampB = 0;
    flags = 0;
  }

  public void parse(byte[] data, int offset)
  {
    // The length check ignores offset, so offset + 12 must still lie inside the array.
    if ((data == null) || (data.length < 16)) {
      reset();
      return;
    }

    // For example, bytes 10 00 00 00 give 16.
    timestampA = (data[(offset + 3)] & 0xFF) << 24 | (data[(offset + 2)] & 0xFF) << 16 | (data[(offset + 1)] & 0xFF) << 8 | data[offset] & 0xFF;
    offset += 4;

    timestampB = (data[(offset + 3)] & 0xFF) << 24 | (data[(offset + 2)] & 0xFF) << 16 | (data[(offset + 1)] & 0xFF) << 8 | data[offset] & 0xFF;
    offset += 4;

    flags = (data[(offset + 3)] & 0xFF) << 24 | (data[(offset + 2)] & 0xFF) << 16 | (data[(offset + 1)] & 0xFF) << 8 | data[offset] & 0xFF;
  }

  public int getTimestampB()
  {
    return timestampB;
  }

  public int getTimestampA()
  {
    return timestampA;
  }

  public int getFlags()
  {
    return flags;
  }
}
