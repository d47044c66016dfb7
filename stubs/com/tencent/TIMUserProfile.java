/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): a user's profile: IM id, nickname, avatar, gender and birthday, as the
 * user set them (empty until then).
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

public class TIMUserProfile {
    private final String identifier;
    String nickName = "";
    String faceUrl = "";
    TIMFriendGenderType gender = TIMFriendGenderType.Unknow;
    int birthday;

    TIMUserProfile(String identifier) {
        this.identifier = identifier;
    }

    /** A snapshot of the profile as it is now. */
    TIMUserProfile copy() {
        TIMUserProfile copy = new TIMUserProfile(identifier);
        copy.nickName = nickName;
        copy.faceUrl = faceUrl;
        copy.gender = gender;
        copy.birthday = birthday;
        return copy;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getNickName() {
        return nickName;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public TIMFriendGenderType getGender() {
        return gender;
    }

    public int getBirthday() {
        return birthday;
    }
}
