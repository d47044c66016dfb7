/*
 * Stand-in for the Tencent AV SDK (com.tencent.av.sdk): the AV context of the logged-in user; its
 * room is the one this device is in (ILiveRoomManager), null when none.
 */
package com.tencent.av.sdk;

import com.tencent.ilivesdk.core.ILiveRoomManager;

public class AVContext {

    public AVRoomMulti getRoom() {
        int roomId = ILiveRoomManager.getInstance().getRoomId();
        return roomId == -1 ? null : new AVRoomMulti(roomId);
    }
}
