/*
 * Tags the gateway command AUTH_INFO with byte 0x01, which getType returns.
 */
package com.p2p.pppp_api;

public enum P2PGatewayCmdEnum {
    AUTH_INFO((byte)0x01);

    private final byte type;

    P2PGatewayCmdEnum(int _type) {
        type = (byte) _type;
    }

    public byte getType() {
        return type;
    }
}
