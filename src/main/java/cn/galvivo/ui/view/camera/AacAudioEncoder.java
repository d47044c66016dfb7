/*
 * Encodes raw PCM audio chunks to AAC-LC through the inherited codec. createAudioFormat supplies
 * the format used to prepare that codec, and each encodeAudio call queues one chunk, with a
 * non-positive length marking end of stream.
 */
package cn.galvivo.ui.view.camera;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class AacAudioEncoder extends MediaEncoder {
    @Override
    public void onPrepareFailed() {
    }
    @Override
    public String getMimeType() {
        return "audio/mp4a-latm";
    }
    // 44.1 kHz mono AAC-LC at 64 kbit/s
    public MediaFormat createAudioFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(getMimeType(),
                44100, 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        return format;
    }
    @Override
    public void signalEndOfStream() {
    }
    /**
     * Waits up to 10 ms for a free input buffer, and if none frees in time the chunk is dropped.
     * The whole data array is copied, so it must fit the input buffer, but only the first length
     * bytes are queued. The timestamp goes to the codec as microseconds.
     */
    public void encodeAudio(byte[] data, int length, long timeStamp) {
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        int index = codec.dequeueInputBuffer(10000L);
        if (index >= 0) {
            ByteBuffer buffer = inputBuffers[index];
            buffer.clear();
            if (data != null)
                buffer.put(data);
            if (length <= 0) {
                codec.queueInputBuffer(index, 0, 0, timeStamp,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                codec.queueInputBuffer(index, 0, length, timeStamp, 0);
            }
        }
    }
}
