/*
 * Base encoder that turns a MediaCodec's output into samples in a shared MediaMuxerWrapper. The
 * expected order is: attach the muxer (the wrapper's addEncoder calls setMuxer), then prepare with
 * a format, start, call drain repeatedly, and finally stop. When the codec reports its output
 * format, drain adds a track and calls the muxer's start, which waits until every added encoder
 * has its track. Subclasses supply the MIME type, end-of-stream signalling and the response to a
 * failed configure.
 */
package cn.galvivo.ui.view.camera;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class MediaEncoder {

    /**
     * Created in prepare and set to null by stop, so start and drain only work between those two
     * calls.
     */
    protected MediaCodec codec;
    
    protected MediaMuxerWrapper muxer;
    /**
     * A single instance is reused for every dequeue, and the muxer reads its flags, offset and
     * size through getBufferInfo.
     */
    protected MediaCodec.BufferInfo bufferInfo;
    protected int trackIndex;

    public void setMuxer(MediaMuxerWrapper muxer) {
        this.muxer = muxer;
    }

    public MediaCodec.BufferInfo getBufferInfo() {
        return bufferInfo;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public void prepare(MediaFormat format) {
        bufferInfo = new MediaCodec.BufferInfo();
        try {
            codec = MediaCodec.createEncoderByType(getMimeType());
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            e.printStackTrace();
            onPrepareFailed();
        }

        // The index stays -1 until drain sees the output format and gets a real track index from
        // the muxer.
        trackIndex = -1;
    }

    /**
     * when codec configure failed, this method will be called.
     */
    public abstract void onPrepareFailed();

    public void start() {
        codec.start();
    }

    public void stop() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }

    public abstract void signalEndOfStream();

    public abstract String getMimeType();

    /**
     * With endOfStream false, drain returns once no output arrives within the 10000 microsecond
     * (10 ms) timeout. With true, it first signals end of input and then polls until it sees a
     * buffer flagged end-of-stream.
     */
    public void drain(boolean endOfStream) {
        if (endOfStream) {
            signalEndOfStream();
        }
        MediaCodec.BufferInfo bufferInfo = getBufferInfo();
        ByteBuffer[] buffers = codec.getOutputBuffers();
        while (true) {
            int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 10000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // keep polling until end of stream when draining for the last time
                if (!endOfStream) {
                    break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                buffers = codec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxer == null) {
                    throw new RuntimeException("Should Add to a Muxer");
                }
                // The output format is only known at this point, so the track is registered here;
                // muxer.start may block until the other encoders add their tracks.
                trackIndex = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (encoderStatus < 0) {
                // ignore other negative status codes
            } else {
                ByteBuffer buffer = buffers[encoderStatus];
                // The muxer reads this encoder's bufferInfo and trackIndex, so the write has to
                // happen before releaseOutputBuffer hands the buffer back to the codec.
                muxer.writeSampleData(this, buffer);
                codec.releaseOutputBuffer(encoderStatus, false);
                // This check runs after the write, so the final flagged buffer is still muxed.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }
}
