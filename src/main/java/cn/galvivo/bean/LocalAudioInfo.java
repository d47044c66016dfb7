package cn.galvivo.bean;

/**
 * An audio file on the device and its length in seconds.
 */
public class LocalAudioInfo extends LocalMediaInfo {
    private int length;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
