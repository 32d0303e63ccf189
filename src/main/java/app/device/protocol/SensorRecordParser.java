/*
 * Decodes 28-byte sensor records into PtzPoint objects, using its own fields as scratch state.
 * parseRecord fills the fields from one record, and toRecord copies them, together with the
 * running index, into a new PtzPoint. parseAll and parseFirstThree reset the index and then walk
 * the array one record at a time. Because the index is incremented after each record is built,
 * each PtzPoint carries its 0-based position in the array.
 */
package app.device.protocol;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SensorRecordParser
{
  private int index = 0;
  private byte[] idBytes = new byte[4];
  private byte enabled;
  private byte type;
  private byte armed;
  private byte nodeId;
  private byte misc;
  private byte position;
  private byte[] nameBytes = new byte[18];
  private String name = "";

  public SensorRecordParser() {
    reset();
  }

  public List<PtzPoint> parseAll(byte[] data)
  {
    List<PtzPoint> records = new ArrayList<>();
    int offset = 0;

    this.index = 0;
    // At least one full record is needed. Records are read in 28-byte steps while offset is inside
    // the array, so data.length must be a multiple of 28; a trailing partial record throws when
    // its fields run past the end.
    if (data.length >= 28) {
      do {
        PtzPoint rec = parseRecordAt(data, offset);
        this.index += 1;
        // Keeps only records from the fourth onward (the index is already past 3) that report
        // isValid.
        if ((rec.isValid()) && (this.index > 3))
          records.add(rec);
        offset += 28;
      }

      while (offset < data.length);
    }

    return records;
  }

  public List<PtzPoint> parseFirstThree(byte[] data) {
    List<PtzPoint> records = new ArrayList<>();
    int offset = 0;

    // Stops after three records or at the end of the array, whichever comes first. Every record
    // read is kept, valid or not.
    this.index = 0;
    if (data.length >= 28) {
      do {
        PtzPoint rec = parseRecordAt(data, offset);
        this.index += 1;
        records.add(rec);
        offset += 28;
      }

      while ((offset < data.length) && (this.index < 3));
 
    }
    return records;
  }

  /**
   * Each record holds 4 id bytes, then the enabled, type, armed, node id, misc and position bytes,
   * then 18 name bytes. The returned offset points at the start of the name, not past it.
   */
  public int parseRecord(byte[] data, int offset) { 
    // On null input the fields are reset, which also zeros index, and offset is returned
    // unchanged.
    if (data == null)  { 
      reset();
      Log.e("Ex_IOCTRLSensorSetup", "setSensorData error, ");
    } else { 
      System.arraycopy(data, offset, this.idBytes, 0, 4);
      offset += 4;
      this.enabled =  (byte)(data[offset] & 0xFF);
      offset++;
      this.type = (byte) (data[offset] & 0xFF); 
      offset++;  
      this.armed = (byte) (data[offset] & 0xFF);
      offset++;
      this.nodeId = (byte) (data[offset] & 0xFF);
      offset++;
      this.misc = (byte) (data[offset] & 0xFF);  
      offset++; 
      this.position =  (byte)(data[offset] & 0xFF);
      offset++;
      System.arraycopy(data, offset, this.nameBytes, 0,  this.nameBytes.length);
      try {
          // Decodes the name as UTF-8 and removes zero characters, which drops the padding.
          this.name = new String(data, offset, 18, "UTF-8").replace("\000", "");
      } catch (UnsupportedEncodingException e) {
          Log.e("TAG", "Sensor Parse error:" + e.toString());
          e.printStackTrace();
      }       
      Log.v("Ex_IOCTRLSensorSetup", "index=" + this.index + " enable=" + (this.enabled == 1) + " pos:" + this.position + " type:" + this.type + " id:" + ByteUtil.toHexString(this.idBytes) + " arm:" + this.armed + " node:" + this.nodeId + " misc:" + this.misc + " name:" + this.name);
    }
    return offset;
  }

  public PtzPoint parseRecordAt(byte[] data, int offset) {
    parseRecord(data, offset);
    return toRecord();
  }

  public PtzPoint toRecord() {
    return new PtzPoint(this.index, this.idBytes, this.enabled, this.type, this.armed, this.nodeId, this.misc, this.position, this.name);
  }

  private void reset() {
    this.index = 0;
    this.enabled = 0;
    this.type = 0;
    this.armed = 0;
    this.nodeId = 0;
    this.misc = 0;
    this.position = 0;
    this.name = "";
    Arrays.fill(this.idBytes, (byte)0);
    Arrays.fill(this.nameBytes, (byte)0);
  }

  /**
   * Returns a zeroed 8-byte frame carrying only the given byte, at position 5.
   */
  public static byte[] buildFrame(byte byte4) {
    byte[] data = new byte[8];
    data[5] = byte4;
    return data;
  }
}
