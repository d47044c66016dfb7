/*
 * Wraps a room id string as a key whose equality and hash depend only on that id.
 */
package cn.galvivo.modules.qiniu.livertc.model.room;

import android.text.TextUtils;

public class RoomKey {

    private String roomId;

    public RoomKey(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RoomKey roomKey = (RoomKey) o;

        // A key with an empty or null id equals no other instance, only itself through the
        // identity check, and hashes to 0.
        return TextUtils.isEmpty(roomId) ? false : roomId.equals(roomKey.getRoomId());
    }

    @Override
    public int hashCode() {
        return !TextUtils.isEmpty(roomId) ? roomId.hashCode() : 0;
    }
}
