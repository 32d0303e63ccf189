/*
 * Keeps the three level bytes and three extra bytes of a control record. Each level is mapped to
 * and from a position in its option table, so callers can list the choices as strings, read the
 * current choice as an index and set it back by index. parse and toBytes use the same first six
 * byte positions, and toBytes pads the result to 8 bytes. getMode and setMode treat modeFlag and
 * levelC together as one three-way mode.
 */
package app.device.protocol;

import java.util.Arrays;

public class ControlSettings
{
  public byte levelA;
  public byte levelB;
  public byte levelC;

  public byte extraA;
  public byte extraB;
  public byte modeFlag;

  /**
   * These are the indexes reported when levelA or levelC matches no entry in its table. levelB
   * falls back to indexB (0) instead.
   */
  private int defaultIndexA = 2;
  private int indexB = 0;
  private int defaultIndexC = 2;

  byte[] levelsA = { 1, 3, 5 };
  byte[] levelsB = { 1, 3, 5 };
  /**
   * Only this table contains 0, and only this table can be replaced, through setLevelsC.
   */
  byte[] levelsC = { 0, 1, 3, 5 };

  public ControlSettings()
  {
    reset();
  }

  private byte[] copyArray(byte[] src) {
    if (src == null) {
      return null;
    }
    byte[] values = new byte[src.length];
    System.arraycopy(src, 0, values, 0, values.length);
    return values;
  }

  /**
   * Null or empty input is ignored and the current table is kept. Otherwise a copy is stored, so
   * later writes to the caller's array do not reach this object.
   */
  public void setLevelsC(byte[] values)
  {
    if ((values != null) && (values.length > 0))
      this.levelsC = copyArray(values);
  }

  public void parse(byte[] data)
  {
    this.levelA = data[0];
    this.levelB = data[1];
    this.levelC = data[2];
    this.extraA = data[3];
    this.extraB = data[4];
    this.modeFlag = data[5];
  }

  public String[] getLevelAOptions()
  {
    return toStringArray(levelsA);
  }

  public String[] getLevelBOptions()
  {
    return toStringArray(levelsB);
  }

  public String[] getLevelCOptions()
  {
    return toStringArray(levelsC);
  }

  public int getLevelA()
  {
    return this.levelA;
  }

  public int getLevelAIndex()
  {
    // Searches the table in order for the stored value. With the reset value 5 in {1, 3, 5}, the
    // result is index 2.
    return indexOf(this.levelA, levelsA, defaultIndexA);
  }

  public int getLevelB()
  {
    return this.levelB;
  }

  public int getLevelBIndex()
  {
    return indexOf(this.levelB, levelsB, indexB);
  }

  public int getLevelC()
  {
    return this.levelC;
  }

  public int getLevelCIndex()
  {
    return indexOf(this.levelC, levelsC, defaultIndexC);
  }

  /**
   * levelC is set to 10, which is not in the default levelsC table, so getLevelCIndex reports
   * defaultIndexC (2) until a table value is stored.
   */
  public void reset()
  {
    this.levelA = 5;
    this.levelB = 1;
    this.levelC = 10;
    this.extraA = 0;
    this.extraB = 0;
    this.modeFlag = 0;
  }

  public void setLevelA(int index)
  {
    // An index outside the table stores the default 5 instead of throwing. setLevelB and setLevelC
    // do the same with defaults 1 and 10.
    this.levelA = valueAt(index, levelsA, (byte)5);
  }

  public void setLevelB(int index)
  {
    this.levelB = valueAt(index, levelsB, (byte)1);
  }

  public void setLevelC(int index) {
    this.levelC = valueAt(index, levelsC, (byte)10);
  }

  private String[] toStringArray(byte[] values)
  {
    String[] strs = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      strs[i] = String.valueOf(values[i]);
    }
    return strs;
  }

  public byte[] toBytes()
  {
    byte[] data = new byte[8];
    Arrays.fill(data, (byte)0);
    data[0] = this.levelA;
    data[1] = this.levelB;
    data[2] = this.levelC;
    data[3] = this.extraA;
    data[4] = this.extraB;
    data[5] = this.modeFlag;
    return data;
  }

  /**
   * Returns 1 when modeFlag is 0 and levelC is 0, and 2 when modeFlag is 0 and levelC is positive.
   * Every other case returns 0, including a levelC byte above 127, because it reads as negative.
   */
  public int getMode() {
    if (this.modeFlag == 0) {
      if (this.levelC == 0)
        return 1;
      if (this.levelC > 0)
        return 2;
    }
    return 0;
  }

  public void setMode(int mode, int duration)
  {
    // Mode 0 sets modeFlag to 1, and any other mode sets it to 0. levelC keeps the duration only
    // for mode 2, truncated to a byte. For example, setMode(2, 30) stores flag 0 and levelC 30,
    // and getMode then returns 2.
    this.modeFlag = ((byte)(mode != 0 ? 0 : 1));
    this.levelC = ((byte)(mode != 2 ? 0 : duration));
  }

  private byte valueAt(int index, byte[] values, byte defaultValue) {
    if ((index < 0) || (index >= values.length)) {
      return defaultValue;
    }
    return values[index];
  }

  private int indexOf(int value, byte[] values, int defaultIndex) {
    for (int i = 0; i < values.length; i++) {
      if (value == values[i]) {
        return i;
      }
    }
    return defaultIndex;
  }
}
