/*
 * Decodes a device information record into camera settings, MAC halves, two firmware versions, SD
 * card sizes and a run of optional tail fields. It reuses the version bytes, size fields and
 * clear() inherited from StorageInfo2. parse first reads a core block at fixed positions from
 * offset, then moves a cursor through a settings area that begins 140 bytes in. It then reads each
 * tail field at a fixed position from the record start, but only when the array is long enough to
 * hold it. Several inherited getters are overridden here to return text from this layout instead
 * of hex.
 */
package app.device.protocol;

import android.util.Log;

public class DeviceConfig extends StorageInfo2
{
    /**
     * Both MAC halves stay null until a parse reaches the MAC bytes.
     */
    private String lowerMac;
    private String upperMac;
    /**
     * These initial values are what the getters report before any parse. clear() only resets
     * inherited fields, so it does not restore these.
     */
    private int batteryMode = 0;
    private int channelRaw = 0;
    private int brightness = 0;

    private int motionDetect = 1;
    private int audio = 1;
    private int nightVision = 1;
    private int cloud = 0;

    private int savingTime = 90;
    private int framerate = 10;
    private int width = 0;
    private int height = 0;

    private int recordCycle = 5;
    private int displayMode = 1;
    private int recordMode = 0;

    private int powerMode = 1;
    /**
     * Holds the lower firmware version, one digit value per byte after the ASCII conversion in
     * parse.
     */
    private byte[] lowerVersion = new byte[4];
    /**
     * These text buffers are read up to their first zero byte; with no zero byte, the whole buffer
     * is used.
     */
    private byte[] serialNumberBytes = new byte[32];
    private byte[] deviceAliasBytes = new byte[64];
    private byte[] modelNameBytes = new byte[10];
    private int cloudBlinded = 0;
    private int doorBellTrack = 0;
    private int doorBellVolume = 0;
    private int rfType = 0;
    private int rf433Tracks = 0;
    private int wifiWakeUp = 0;
    /**
     * Filled with three relay bytes, but only by records long enough to include them.
     */
    private int[] relayStates = new int[3];

    public int getSavingTime()
    {
        return savingTime;
    }

    public int getPowerMode()
    {
        return powerMode;
    }

    /**
     * Scans for the first zero byte and keeps the characters before it. When there is no zero
     * byte, all 32 bytes are used.
     */
    public String getSerialNumber()
    {
        if (this.serialNumberBytes == null) {
            return "";
        }
        int idx = 0;
        while (idx < this.serialNumberBytes.length) {
            if (this.serialNumberBytes[idx] == 0)
                break;
            idx++;
        }
        return new String(this.serialNumberBytes).substring(0, idx);
    }

    public boolean isWifiWakeUpEnabled() {
        return this.wifiWakeUp > 0;
    }

    public boolean isAudioEnabled() {
        return this.audio > 0;
    }

    public boolean isMotionDetectEnabled() {
        return this.motionDetect > 0;
    }

    public boolean isCloudEnabled() {
        return this.cloud > 0;
    }

    public boolean isNightVisionEnabled() {
        return this.nightVision > 0;
    }

    @Override
    public void parse(byte[] data, int offset)
    {
        Log.d("JswTest", "Set Sensor Dev Info ");
        // A record shorter than 216 bytes resets only the inherited fields and returns. This
        // class's own fields keep their earlier values.
        if ((data == null) || (data.length < 216))
        {
            clear();
            return;
        }

        // Resets the inherited version and size fields before decoding, so none of their old
        // values survive into this parse.
        clear();

        // fixed positions of the optional tail fields are relative to the start of the record
        int start = offset;

        this.batteryMode = (data[(offset + 0)] & 0xFF);

        int n = data[(offset + 1)];

        this.channelRaw = (data[(offset + 2)] & 0xFF);
        this.audio = (data[(offset + 3)] & 0xFF);
        this.nightVision = (data[(offset + 5)] & 0xFF);

        n = data[(offset + 6)];

        byte[] bt0 = new byte[6];
        // The six MAC bytes at offset 44 are split into two halves of three. For example, bytes 00
        // 11 22 33 44 55 give upperMac 00:11:22 and lowerMac 33:44:55.
        System.arraycopy(data, offset + 0x2C, bt0, 0, 6);
        this.upperMac = String.format("%02X:%02X:%02X", (bt0[0] & 0xff), (bt0[1] & 0xff), (bt0[2] & 0xff));
        this.lowerMac = String.format("%02X:%02X:%02X", (bt0[3] & 0xff), (bt0[4] & 0xff), (bt0[5] & 0xff));
        Log.v("hsc", "upperMac = " + upperMac + " lowerMac = " + lowerMac);

        // version digits arrive as ASCII characters
        System.arraycopy(data, offset + 68, this.versionBytes, 0, 4);
        // Subtracting 48 turns each ASCII digit into its numeric value, so the characters
        // '1','2','0','3' become 1,2,0,3. A non-digit byte yields a value outside 0 to 9.
        for (int i = 0; i < this.versionBytes.length; i++) {
            this.versionBytes[i] = ((byte)(this.versionBytes[i] - 48));
        }

        // The second version block, at offset 92, is converted the same way.
        System.arraycopy(data, offset + 92, this.lowerVersion, 0, 4);
        for (int i = 0; i < this.lowerVersion.length; i++) {
            this.lowerVersion[i] = ((byte)(this.lowerVersion[i] - 48));
        }

        // From here the cursor moves forward field by field. Each step equals the width of the
        // field just read plus any gap, so changing one step shifts every field after it.
        offset += 140;
        int a = ((data[(offset + 3)] & 255) << 24 | (data[(offset + 2)] & 255) << 16 | (data[(offset + 1)] & 255) << 8);
        n = data[offset];

        offset += 4;
        // Sizes are little-endian 32-bit values divided by 1024, starting at offset 144. For
        // example, bytes 00 00 10 00 give 1048576, which is 1024. A top byte of 128 or more makes
        // the int negative, and so does the quotient.
        this.totalSize = (((data[(offset + 3)] & 255) << 24 | (data[(offset + 2)] & 255) << 16 | (data[(offset + 1)] & 255) << 8 | data[offset] & 255) / 1024);
        offset += 4;
        this.freeSize = (((data[(offset + 3)] & 255) << 24 | (data[(offset + 2)] & 255) << 16 | (data[(offset + 1)] & 255) << 8 | data[offset] & 255) / 1024);
        offset += 4;
        // Two-byte little-endian values: for example, bytes 5A 00 give 90.
        this.savingTime = ((data[(offset + 1)] & 255) << 8 | data[(offset + 0)] & 255);

        offset += 2;
        this.width = ((data[(offset + 1)] & 255) << 8 | data[(offset + 0)] & 255);

        offset += 2;
        this.height = ((data[(offset + 1)] & 255) << 8 | data[(offset + 0)] & 255);

        offset += 2;
        n = data[(offset + 1)];
        n = data[(offset + 0)];

        offset += 4;
        this.framerate = (data[(offset + 0)] & 255);

        offset += 3;
        n = data[(offset + 0)];

        offset++;
        n = data[(offset + 0)];

        offset++;
        this.brightness = (data[(offset + 0)] & 255);

        offset += 2;
        this.recordCycle = (data[(offset + 0)] & 255);

        offset += 2;
        this.recordMode = (data[(offset + 0)] & 255);

        offset += 11;
        this.motionDetect = (data[(offset + 0)] & 255);

        offset++;
        this.cloud = (data[(offset + 0)] & 255);

        offset++;
        // With offset 0 the cursor reaches byte 184 here, so the serial number at 0xB9 (185)
        // follows directly after displayMode.
        this.displayMode = (data[(offset + 0)] & 255);

        // Tail fields are read from start, not from the moved cursor. Each length check equals the
        // last byte position of its field plus one, so the checks match the positions only when
        // the record begins at index 0.
        if (data.length >= 217) {
            System.arraycopy(data, start + 0xB9, this.serialNumberBytes, 0, 32);
        }

        if (data.length >= 281) {
            System.arraycopy(data, start + 0xD9, this.deviceAliasBytes, 0, 64);
        }

        if (data.length >= 291) {
            System.arraycopy(data, start + 0x119, this.modelNameBytes, 0, 10);
        }

        if (data.length >= 293) {
            this.powerMode = (data[(start + 0x124)] & 0xFF);
        }

        if (data.length >= 301) {
            this.deviceTypeCode = (data[(start + 0x12C)] & 0xFF);
        }

        if (data.length >= 302) {
            this.cloudBlinded = (data[(start + 0x12D)] & 0xFF);
            Log.d("JswTest", "Cloud Blinded = " + cloudBlinded);
        }

        if (data.length >= 303) {
            this.doorBellTrack = (data[(start + 0x12E)] & 0xFF);
            Log.d("JswTest", "Door Bell Track = " + doorBellTrack);
        }

        if (data.length >= 304) {
            this.doorBellVolume = (data[(start + 0x12F)] & 0xFF);
            Log.d("JswTest", "Door Bell Volume = " + doorBellVolume);
        }
        if (data.length >= 307) {
            this.relayStates[0] = (data[(start+0x130)] & 0xFF);
            this.relayStates[1] = (data[(start+0x131)] & 0xFF);
            this.relayStates[2] = (data[(start+0x132)] & 0xFF);
            Log.i("JswTest", "relay[0] = " + relayStates[0]);
            Log.i("JswTest", "relay[1] = " + relayStates[1]);
            Log.i("JswTest", "relay[2] = " + relayStates[2]);
        }

        if (data.length >= 309) {
            this.rfType = (data[(start+0x133)] & 0xFF);
            this.rf433Tracks = (data[(start+0x134)] & 0xFF);
            Log.i("JswTest", "rfType = " + rfType);
            Log.i("JswTest", "rf433DCTracks = " + rf433Tracks);
        }

        if (data.length >= 310) {
            this.wifiWakeUp = (data[(start+0x135)] & 0xFF);
            Log.i("JswTest", "wifiWakeUpSwitch = " + wifiWakeUp);
        }

        Log.d("JswTest", "Brightness=" + this.brightness);
    
        Log.d("JswTest", "FW Version=" + getVersionString());
        Log.d("JswTest", "SD Total=" + this.totalSize);
        Log.d("JswTest", "BatteryMode=" + this.batteryMode);
        Log.d("JswTest", "SD Free=" + this.freeSize);
        Log.d("JswTest", "Saving Time=" + this.savingTime);
        Log.d("JswTest", "Framerate=" + this.framerate);
        Log.d("JswTest", "Width=" + this.width);
        Log.d("JswTest", "Height=" + this.height);
        Log.d("JswTest", "Rec Cycle=" + this.recordCycle);
        Log.d("JswTest", "deviceType = " + getModelNameText());
        Log.d("JswTest", "Record Mode = " + recordMode);
        Log.d("JswTest", "total size = " + data.length);
    }

    /**
     * Set from the tail byte at 0x12C and read by getModelNameText.
     */
    private int deviceTypeCode = 0;

    String formatDotted(byte[] data) {
        String version = "";
        for (int i = 0; i < data.length; i++) {
            if (i != 0)
                version = version + ".";
            version = version + data[i];
        }
        return version;
    }

    @Override
    public long getFreeSize()
    {
        return freeSize;
    }

    @Override
    public String getSecondIdHex()
    {
        // Reports the lower version as dotted digits instead of a hex id.
        return formatDotted(this.lowerVersion);
    }

    @Override
    public String getHardwareIdHex()
    {
        // Reports the model name text instead of a hex id.
        return getModelNameText();
    }

    @Override
    public long getTotalSize()
    {
        return this.totalSize;
    }

    public int getBatteryMode()
    {
        return this.batteryMode;
    }

    public int getChannelLimit()
    {
        // Caps the channel count at 3: a raw 5 gives 3, and a raw 2 gives 2.
        return this.channelRaw > 3 ? 3 : this.channelRaw;
    }

    public int getBrightness()
    {
        return brightness;
    }

    public String getModelNameText()
    {
        if (this.modelNameBytes == null)
            return "";
        int idx = 0;
        while (idx < this.modelNameBytes.length) {
            if (this.modelNameBytes[idx] == 0)
                break;
            idx++;
        }
        String result = new String(this.modelNameBytes).substring(0, idx);
        // When the type code maps to DeviceType.Smartware, the stored name is replaced by a fixed
        // label.
        if (DeviceType.fromCode(this.deviceTypeCode) == DeviceType.Smartware) {
            result = "SAPP-ES";
        }
        return result;
    }

    public int getDoorBellVolume() {
        return this.doorBellVolume;
    }

    /**
     * Reads the digits as one decimal number, so 1,2,0,3 gives 1203.
     */
    public int getUpperVersionNumber()
    {
        int value = 0;
        for (int i = 0; i < this.versionBytes.length; i++) {
            value = value * 10 + this.versionBytes[i];
        }
        return value;
    }

    public int getFramerate() {
        return framerate;
    }

    public String getLowerMac() {
        return this.lowerMac;
    }

    public int getLowerVersionNumber() {
        int value = 0;
        for (int i = 0; i < this.lowerVersion.length; i++) {
            value = value * 10 + this.lowerVersion[i];
        }
        return value;
    }

    public String getDeviceAlias() {
        if (this.deviceAliasBytes == null) {
            return "";
        }
        int idx = 0;
        while (idx < this.deviceAliasBytes.length) {
            if (this.deviceAliasBytes[idx] == 0)
                break;
            idx++;
        }
        return new String(this.deviceAliasBytes, 0, idx);
    }

    public int getRecordCycle() {
        return this.recordCycle;
    }

    public int getRecordMode() {
        return this.recordMode;
    }

    public int getResolutionType() {
        // Width 640 maps to type 0. Any other width maps to 1, including 0 before a parse.
        return this.width == 640 ? 0 : 1;
    }

    public int getDisplayMode() {
        return this.displayMode;
    }

    @Override
    public String getVersionString()
    {
        return formatDotted(versionBytes);
    }

    @Override
    public String getSoftwareIdHex()
    {
        // Returns a fixed label instead of the inherited hex of the software id.
        return "OV";
    }
}
