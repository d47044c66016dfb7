/*
 * Holds a room member's details, fixed in the constructor with no setters. Equality and hashing
 * use userId alone, so a set or map keeps one entry per user id even when rank or quality differ.
 */
package cn.galvivo.modules.qiniu.livertc.model.room;

import android.text.TextUtils;

/**
 * 房间内用户的信息
 */
public class RoomUser {

    private String nickName; // 用户昵称
    private int micIndex;
    private String userId; // 用户的 id
    private int rank;
    private int quality;

    private int status;

    public RoomUser(String nickName, int micIndex, String userId, int rank, int quality, int status) {
        this.nickName = nickName;
        this.micIndex = micIndex;
        this.userId = userId;
        this.rank = rank;
        this.quality = quality;
        this.status = status;
    }

    public String getUserId() {
        return userId;
    }

    public int getRank() {
        return rank;
    }

    public int getQuality() {
        return quality;
    }

    // 取userId比较是否相同
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RoomUser roomUser = (RoomUser) o;

        // With an empty or null userId the object equals only itself through the identity check
        // and hashes to 0, so such users never match one another.
        return TextUtils.isEmpty(userId) ? false : userId.equals(roomUser.getUserId());
    }

    @Override
    public int hashCode() {
        return !TextUtils.isEmpty(userId) ? userId.hashCode() : 0;
    }
}
