/*
 * Gives the three auth states (request, success and failure) the bytes 0, 1 and 2, which getType
 * returns.
 */
package com.p2p.pppp_api;

public enum VelvaLiaAuthTypeEnum {
    AUTH_TYPE_REQ((byte)0x00),           // 请求校验
    AUTH_TYPE_OK((byte)0x01),            // 校验成功
    AUTH_TYPE_FAILED((byte)0x02);        // 校验失败

    private final byte type;

    VelvaLiaAuthTypeEnum(int _type) {
        type = (byte) _type;
    }

    public byte getType() {
        return type;
    }
}
