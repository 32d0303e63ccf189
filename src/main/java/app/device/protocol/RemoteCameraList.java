/*
 * Decodes a list of cameras from one reply: a count read with ByteUtil.readInt at offset 0, then
 * fixed 60-byte records from offset 4, each parsed into an inner MultiDeviceInfo. Lookups go by
 * channel number, and updateRawState and updateExtra change every record whose channel matches. A
 * second list holds DeviceInfo objects added later through addExtraDevice; it is searched
 * separately and the constructor never fills it.
 */
package app.device.protocol;

import android.util.Log;

import java.util.ArrayList;

public class RemoteCameraList {
	private ArrayList<MultiDeviceInfo> devices = new ArrayList<MultiDeviceInfo>();
	private ArrayList<DeviceInfo> extraDevices = new ArrayList<DeviceInfo>();
	private int count;

	// A 4-byte count followed by 60-byte device records.
	public RemoteCameraList(byte[] data) {
		// Input under 64 bytes, the count plus one record, leaves count at 0 and the list empty.
		if (data == null || data.length < 64) {
			return;
		}
		this.count = ByteUtil.readInt(data, 0);
		int offset = 4;
		// The loop stops at the stated count or at the end of the data, whichever comes first, so
		// getCount can exceed the records read: for 124 bytes and a count of 3, records at offsets
		// 4 and 64 fit and the one at 124 does not.
		for (int i = 0; i < this.count; i++) {
			if (offset + 60 > data.length) {
				break;
			}
			this.devices.add(new MultiDeviceInfo(data, offset));
			offset += 60;
		}
		Log.d("RemoteCameraList", "count=" + this.count + " raw=" + ByteUtil.toLogString(data, 4) + " data lenght=" + data.length);
	}

	public int getCount() {
		return this.count;
	}

	public MultiDeviceInfo getDevice(int index) {
		if (index < 0 || index >= this.devices.size()) {
			return null;
		}
		return this.devices.get(index);
	}

	public String getDeviceModel(int channel) {
		// With duplicate channels the first matching record wins.
		return this.findChannel(channel) == null ? null : this.findChannel(channel).model;
	}

	public DeviceInfo findExtraDevice(int channel) {
		for (DeviceInfo info : this.extraDevices) {
			if (info.getChannel() == channel) {
				return info;
			}
		}
		return null;
	}

	public MultiDeviceInfo findChannel(int channel) {
		for (MultiDeviceInfo info : this.devices) {
			if (info.getChannel() == channel) {
				return info;
			}
		}
		return null;
	}

	public void updateRawState(int channel, int state) {
		for (MultiDeviceInfo info : this.devices) {
			if (info.getChannel() == channel) {
				info.setRawState(state);
			}
		}
	}

	public void updateExtra(int channel, int extra1, int extra2) {
		for (MultiDeviceInfo info : this.devices) {
			if (info.getChannel() == channel) {
				info.setExtra(extra1, extra2);
			}
		}
	}

	public void addExtraDevice(DeviceInfo info) {
		// contains falls back to Object.equals, since DeviceInfo does not override it, so only the
		// same object is skipped; two DeviceInfo objects with the same channel can both be added.
		if (!this.extraDevices.contains(info)) {
			this.extraDevices.add(info);
		}
	}

	public class MultiDeviceInfo {
		private byte channel;
		private String model = "";
		private String name = "";
		private int firmware;
		private int mcu;
		private byte updatable;
		private int extra;
		private int rawState;

		/**
		 * Record layout from offset: channel byte, 32-byte name, 16-byte model, firmware int, mcu
		 * int and an updatable byte at offset+57, inside the 60-byte stride.
		 */
		MultiDeviceInfo(byte[] b, int offset) {
			int i = offset + 1;
			this.channel = b[offset];
			this.name = ByteUtil.bytesToString(b, i, 32);
			i += 32;
			this.model = ByteUtil.bytesToString(b, i, 16);
			i += 16;
			this.firmware = ByteUtil.readInt(b, i);
			i += 4;
			this.mcu = ByteUtil.readInt(b, i);
			i += 4;
			this.updatable = b[i];
			Log.d("MultiDeviceInfo", "channel=" + this.channel + " name=" + this.getName() + " model=" + this.getModel() + " fw=" + this.getFirmware() + " mcu=" + this.getMcu() + " updateable=" + this.isUpdatable() + "(" + this.updatable + ")");
		}

		public int getChannel() {
			return this.channel & 255;
		}

		public String getModel() {
			return this.model;
		}

		public String getName() {
			return this.name;
		}

		public String getFirmware() {
			return ByteUtil.formatVersion(this.firmware);
		}

		public String getMcu() {
			return ByteUtil.formatVersion(this.mcu);
		}

		/**
		 * Stays 0 until updateExtra reaches this record.
		 */
		public String getExtra() {
			return ByteUtil.formatVersion(this.extra);
		}

		public boolean isRvdpTas() {
			// Exact, case-sensitive match on the model string.
			return this.getModel().equals("RVDP-TAS");
		}

		public boolean isUpdatable() {
			return (this.updatable & 255) == 1;
		}

		void setRawState(int state) {
			this.rawState = state;
		}

		void setExtra(int extra1, int extra2) {
			this.extra = extra1;
		}

		/**
		 * Stays 0 until updateRawState reaches this record.
		 */
		public int getRawState() {
			return this.rawState;
		}
	}
}
