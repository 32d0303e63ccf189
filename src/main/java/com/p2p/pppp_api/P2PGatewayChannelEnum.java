/*
 * Tags the gateway channel IOCTRL with byte 0x00, which getType returns.
 */
package com.p2p.pppp_api;

public enum P2PGatewayChannelEnum {
    IOCTRL((byte)0x00);

    private final byte type;

    P2PGatewayChannelEnum(int _type) {
        type = (byte) _type;
    }

    public byte getType() {
        return type;
    }
}
