/*
 * Stand-in for the Tencent AV SDK (com.tencent.av.sdk): the audio control. There is no microphone
 * here, so no frame comes to the registered audio-data callbacks; the callbacks and volumes are
 * kept per audio source.
 */
package com.tencent.av.sdk;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class AVAudioCtrl {

    public interface RegistAudioDataCompleteCallbackWithByteBuffer {
        int onComplete(AudioFrameWithByteBuffer audioFrame, int srcType);
    }

    /** A PCM frame that a callback may replace in place. */
    public static class AudioFrameWithByteBuffer {
        public ByteBuffer data;
        public int dataLen;
    }

    private final Map<Integer, RegistAudioDataCompleteCallbackWithByteBuffer> callbacks = new HashMap<>();
    private final Map<Integer, Float> volumes = new HashMap<>();

    public int registAudioDataCallbackWithByteBuffer(int srcType, RegistAudioDataCompleteCallbackWithByteBuffer callback) {
        callbacks.put(srcType, callback);
        return 0;
    }

    public int setAudioDataVolume(int srcType, float volume) {
        volumes.put(srcType, volume);
        return 0;
    }
}
