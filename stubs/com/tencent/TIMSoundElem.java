/*
 * Stand-in for the Tencent IM SDK (imsdk, com.tencent.TIM*): a voice element: the recording (a file or its bytes) and its length
 * in seconds. getSound hands back the bytes, read from the file when the element was made from a path.
 * The stand-in keeps everything in memory in this process (ImCloud); nothing leaves the machine.
 */
package com.tencent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class TIMSoundElem extends TIMElem {
    private String path;
    private byte[] data;
    private long duration;

    public TIMSoundElem() {
        type = TIMElemType.Sound;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public void getSound(final TIMValueCallBack<byte[]> cb) {
        ImCloud.post(() -> {
            if (data != null) {
                cb.onSuccess(data);
                return;
            }
            try {
                cb.onSuccess(Files.readAllBytes(Paths.get(String.valueOf(path))));
            } catch (IOException | RuntimeException e) {
                cb.onError(6004, "sound file not found: " + path);
            }
        });
    }
}
