/*
 * Stand-in for the Tencent AV SDK (com.tencent.av.sdk): the AV room this device is in.
 */
package com.tencent.av.sdk;

public class AVRoomMulti {
    private final int roomId;

    public AVRoomMulti(int roomId) {
        this.roomId = roomId;
    }

    public int getRoomId() {
        return roomId;
    }
}
