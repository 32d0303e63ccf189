/*
 * Lists the stream packet types by the numeric code read from and written into packet heads.
 * getInstance maps codes 1 to 5 back to constants and turns 0 or any unlisted value into
 * SIO_TYPE_UNKN, which EncryptPacket's switch passes over.
 */
package com.p2p.pppp_api;

public enum VelvaLiaSteamIOTypeEnum {
    SIO_TYPE_UNKN((byte)0x00),
	SIO_TYPE_AUTH((byte)0x01),           // 校验
	SIO_TYPE_VIDEO((byte)0x02),          // 视频
	SIO_TYPE_AUDIO((byte)0x03),          // 音频
	SIO_TYPE_IOCTRL((byte)0x04),         // IO 控制
	SIO_TYPE_FILE((byte)0x05);

    private final byte type;

    /**
     * Takes an int and narrows it to the stored byte.
     */
    VelvaLiaSteamIOTypeEnum(int _type) {
        type = (byte) _type;
    }

    public byte getType() {
        return type;
    }

    public static VelvaLiaSteamIOTypeEnum getInstance(int type) {
        if (type == 1)
            return SIO_TYPE_AUTH;
        else if (type == 2)
            return SIO_TYPE_VIDEO;
        else if (type == 3)
            return SIO_TYPE_AUDIO;
        else if (type == 4)
            return SIO_TYPE_IOCTRL;
        else if (type == 5)
            return SIO_TYPE_FILE;
        else
            return SIO_TYPE_UNKN;
    }
}
