package cn.galvivo.ui.view.camera;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Shares one MPEG-4 MediaMuxer between several encoders. The muxer starts only after every
 * registered encoder has added its track.
 */
public class MediaMuxerWrapper {

    private MediaMuxer muxer;
    /**
     * number of encoders added via addEncoder
     */
    private int encoderCount = 0;
    /**
     * number of tracks added via addTrack
     */
    private int addedTrackCount = 0;

    /**
     * whether muxing has started, set in start
     */
    private boolean started = false;
    /**
     * whether the muxer has been stopped
     */
    private boolean stopped = false;
    /**
     * guards the muxer and the fields above; stays valid after the muxer reference is cleared
     */
    private final Object lock = new Object();

    public MediaMuxerWrapper(File outputFile) {
        try {
            muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Register every encoder before any of them reaches start. start compares track count to
     * encoder count, so a late registration lets the muxer start short a track.
     */
    public void addEncoder(final MediaEncoder encoder) {
        synchronized (lock) {
            encoder.setMuxer(this);
            encoderCount++;
        }
    }

    /**
     * Wakes any encoder blocked in start. The muxer reference is cleared, so the wrapper serves
     * one recording.
     */
    public void stop() {
        synchronized (lock) {
            lock.notifyAll();
            stopped = true;
            if (started) {
                muxer.stop();
            }
            muxer = null;
        }
    }

    /**
     * A caller arriving before all tracks are added blocks until the muxer starts or stops. The caller
     * that completes the count starts the muxer and wakes the rest.
     */
    public void start() {
        synchronized (lock) {
            if (stopped) {
                return;
            }
            // wait until every encoder has added its track
            if (addedTrackCount < encoderCount) {
                while (!started && !stopped) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (!started) {
                    muxer.start();
                    started = true;
                    lock.notifyAll();
                } 
            }
        }
    }

    public int addTrack(MediaFormat format) {
        synchronized (lock) {
            if (stopped) {
                return -1;
            }
            addedTrackCount++;
            return muxer.addTrack(format);
        }
    }

    public void writeSampleData(MediaEncoder encoder, ByteBuffer encodedByteBuffer) {
        if (encodedByteBuffer == null) {
            throw new RuntimeException("encoderOutputBuffer was null");
        }
        MediaCodec.BufferInfo bufferInfo = encoder.getBufferInfo();

        // Codec config data already travels in the track format given to addTrack, so it is
        // skipped by treating its size as zero.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            bufferInfo.size = 0;
        }
        if (bufferInfo.size != 0) {
            synchronized (lock) {
                if (stopped) {
                    return;
                }
                if (!started) {
                    throw new RuntimeException("muxer hasn't started");
                }

                // Limit the buffer to the valid region: offset 16 and size 100 give position 16 and
                // limit 116.
                encodedByteBuffer.position(bufferInfo.offset);
                encodedByteBuffer.limit(bufferInfo.offset + bufferInfo.size);

                muxer.writeSampleData(encoder.getTrackIndex(), encodedByteBuffer, bufferInfo);
            }
        }
    }
}
