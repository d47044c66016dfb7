/*
 * Holds a user's audio volume and index, with equality and hash based on userId alone, so two
 * entries for one user count as one in sets and map keys.
 */
package cn.galvivo.modules.qiniu.livertc.model.room;

import android.text.TextUtils;

public class AudioLevel {

    private String userId;
    private int index;

    private float volume;

    public String getUserId() {
        return userId;
    }

    public int getIndex() {
        return index;
    }

    public float getVolume() {
        return volume;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AudioLevel audioLevel = (AudioLevel) o;

        // An empty or null userId makes the object equal only to itself through the identity
        // check, and its hash is then 0.
        return TextUtils.isEmpty(userId) ? false : userId.equals(audioLevel.getUserId());
    }

    @Override
    public int hashCode() {
        return !TextUtils.isEmpty(userId) ? userId.hashCode() : 0;
    }
}
