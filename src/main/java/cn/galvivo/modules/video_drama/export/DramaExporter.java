/*
 * Re-encodes the video track of an input file to H.264 and remuxes it with the file's audio into
 * an MP4, retiming each video frame by the speeds of the recorded segments. start() builds the
 * extractor, decoder, encoder and muxer, then runs two threads. The decode thread feeds samples to
 * the decoder and afterwards copies audio. The render thread draws each decoded frame from a
 * SurfaceTexture into the encoder's input surface. Two semaphores keep at most one frame in flight
 * between the threads, and the muxer starts once the encoder reports its output format.
 */
package cn.galvivo.modules.video_drama.export;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import cn.galvivo.modules.album_new.media.GlShaderUtils;
import cn.galvivo.modules.album_new.transcode.ErrorListener;
import cn.galvivo.modules.album_new.transcode.FrameListener;
import cn.galvivo.modules.album_new.transcode.GlPipeline;
import cn.galvivo.modules.album_new.transcode.RenderChain;
import cn.galvivo.modules.video_drama.model.DramaVideoData;
import cn.galvivo.modules.video_drama.model.VideoSegment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Semaphore;

public class DramaExporter {

    /**
     * Progress callback
     */
    public interface ExportListener {
        /**
         * Notify progress
         *
         * @param duration Total duration of the input, in microseconds
         * @param presentationTime The presentation timestamp
         */
        void onProgress(long duration, long presentationTime);

        /**
         * Export has finished
         *
         * @param path The path of the exported mp4
         */
        void onFinished(String path);
    }

    /**
     * Called from the render thread for progress and from the decode thread on finish, so
     * implementations run off the caller's thread.
     */
    private ExportListener listener;

    private String inputPath;
    private String outputPath;

    private MediaMuxer muxer;
    private MediaExtractor extractor;

    private Thread decodeThread;
    private MediaCodec encoder;
    private MediaCodec decoder;

    /**
     * Starts with one permit; the decode thread takes it before passing each decoded frame on and
     * the render thread returns it after drawing, so at most one frame waits to be drawn.
     */
    private Semaphore encodePermits;
    /**
     * Starts empty; the decode thread releases one permit per frame sent to the SurfaceTexture,
     * plus one extra at the end to wake the render thread so it sees that rendering is false.
     */
    private Semaphore renderPermits;

    // Muxer and extractor track ids
    private int muxerVideoTrack = -1;
    /**
     * Set from the encoder's output format in drainEncoder; a non-negative value means the muxer
     * has been started.
     */
    private int muxerAudioTrack = -1;
    private int extractorAudioTrack = -1;
    private int extractorVideoTrack = -1;

    private int width = 0;
    private int height = 0;
    private int outWidth = 0;
    private int outHeight = 0;

    private boolean running = false;
    private boolean inputEnded = false;
    private boolean audioEnded = false;
    private boolean started = false;

    private GlPipeline glRenderer;
    private boolean rendering = false;
    private Thread renderThread;
    private Surface encoderSurface;
    private RenderChain renderer;

    private final Object extractorLock = new Object();
    private final Object muxerLock = new Object();
    private final Object setupLock = new Object();

    /**
     * Written by the decode thread for each frame and read by the render thread for its timestamp;
     * the semaphore release and acquire order the write before the read.
     */
    private MediaCodec.BufferInfo videoInfo;
    private MediaCodec.BufferInfo encodeInfo;
    private MediaCodec.BufferInfo audioInfo;
    private MediaCodec.BufferInfo decodeInfo;

    private boolean encoderPaused = false;
    // Latest video sample timestamp
    private long lastSampleTime = 0;

    /**
     * Holds the retriever's duration metadata, which is in milliseconds; renderLoop multiplies it
     * by 1000 before reporting progress.
     */
    private long durationUs = 0;

    /**
     * The decoder renders into this texture through surfaceTexture, and the render thread latches
     * each frame with updateTexImage.
     */
    private int textureId;
    private SurfaceTexture surfaceTexture;
    private int frameCount;

    /**
     * The list DramaVideoData holds when the exporter is built, which the recorder fills;
     * mapTimestamp reads each segment's timing from it.
     */
    private List<VideoSegment> segments = DramaVideoData.INSTANCE.videoSegmentList;

    /**
     * Only stores the paths and allocates reusable BufferInfo objects; codecs are created later by
     * start().
     */
    public DramaExporter(String inputPath, String outputPath) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        glRenderer = new GlPipeline();

        videoInfo = new MediaCodec.BufferInfo();
        encodeInfo = new MediaCodec.BufferInfo();
        audioInfo = new MediaCodec.BufferInfo();
        decodeInfo = new MediaCodec.BufferInfo();
    }

    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    /**
     * Scans every track, configuring a surface-backed decoder and an AVC encoder for a video track
     * and remembering an audio track; it returns true or throws.
     */
    private boolean setupCodecs() throws IOException {
        synchronized (setupLock) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The retriever supplies only the duration and rotation metadata.
            retriever.setDataSource(inputPath);

            extractor = new MediaExtractor();
            extractor.setDataSource(inputPath);

            final int count = extractor.getTrackCount();

            for (int i = 0; i < count; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);

                if (mime.startsWith("video")) {
                    extractorVideoTrack = i;
                    extractor.getTrackFormat(extractorVideoTrack);
                    durationUs = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    int rotationAngle = (rotation == null) ? 0 : Integer.valueOf(rotation);
                    // At 90 or 270 degrees the stored frame is sideways, so width and height are
                    // swapped to the displayed orientation.
                    if (rotationAngle == 90 || rotationAngle == 270) {
                        height = format.getInteger(MediaFormat.KEY_WIDTH);
                        width = format.getInteger(MediaFormat.KEY_HEIGHT);
                    } else {
                        width = format.getInteger(MediaFormat.KEY_WIDTH);
                        height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    }

                    decoder = MediaCodec.createDecoderByType(mime);
                    // The decoder outputs to a Surface over a texture rather than to byte buffers,
                    // so frames go straight to GL.
                    textureId = GlShaderUtils.createTexture(true);
                    surfaceTexture = new SurfaceTexture(textureId);
                    Surface decodeSurface = new Surface(surfaceTexture);
                    decoder.configure(format, decodeSurface, null, 0);

                    // The output size defaults to the upright input size when none was set.
                    if (outWidth == 0 || outHeight == 0) {
                        outWidth = width;
                        outHeight = height;
                    }
                    // 视频最大尺寸 720 * 960
                    if (outWidth >= 720 || outHeight >= 960) {
                        float scale = outWidth * 1.0f / outHeight;
                        float maxScale = 720 * 1.0f / 960;
                        if (outWidth > 720 && outHeight > 960) {
                            if (scale >= maxScale) {
                                outWidth = 720;
                                outHeight = (int) (outWidth / scale);
                            } else if (scale < maxScale) {
                                outHeight = 960;
                                outWidth = (int) (outHeight * scale);
                            }
                        } else if (outWidth > 720) {
                            outWidth = 720;
                            outHeight = (int) (outWidth / scale);
                        } else if (outHeight > 960) {
                            outHeight = 960;
                            outWidth = (int) (outHeight * scale);
                        }
                    }
                    // Odd sizes are rounded up to even; the 405 above becomes 406.
                    if (outWidth % 2 != 0) {
                        outWidth++;
                    }
                    if (outHeight % 2 != 0) {
                        outHeight++;
                    }
                    MediaFormat outputFormat = MediaFormat.createVideoFormat(
                            MediaFormat.MIMETYPE_VIDEO_AVC, outWidth, outHeight);
                    // The surface color format is what lets createInputSurface below feed the
                    // encoder from GL.
                    outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 2000000);
                    outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 20);
                    outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
                    // Configured at 2 Mbps in constant-quality mode; a 4 Mbps target is then
                    // pushed with setParameters after configure.
                    outputFormat.setInteger(MediaFormat.KEY_BITRATE_MODE,
                            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);
                    encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    // createInputSurface must be called after configure and before start.
                    encoderSurface = encoder.createInputSurface();
                    Bundle codecParams = new Bundle();
                    int targetBitrate = 4000000;
                    codecParams.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, targetBitrate);
                    encoder.setParameters(codecParams);
                } else if (mime.startsWith("audio")) {
                    extractorAudioTrack = i;
                }
            }

            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The extractor's audio format is added here and its index kept in muxerVideoTrack,
            // which writeAudioSample uses; the encoder's track is added later, just before
            // muxer.start in drainEncoder.
            if (extractorAudioTrack >= 0) {
                muxerVideoTrack = muxer.addTrack(extractor.getTrackFormat(extractorAudioTrack));
            }
            return true;
        }
    }

    /**
     * Returns true at once if already started; setupCodecs re-enters setupLock on the same thread.
     */
    public boolean start() throws IOException {
        synchronized (setupLock) {
            if (started) {
                return true;
            }
            if (!setupCodecs()) {
                return false;
            }
            encoderPaused = false;
            inputEnded = false;
            inputEnded = false;
            rendering = true;
            decoder.start();
            encoder.start();
            // renderLoop creates both semaphores and sets up GL on the encoder surface, and this
            // thread is started before the decode thread.
            renderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    renderLoop();
                }
            });
            renderThread.start();
            running = true;
            decodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (extractorVideoTrack >= 0) {
                        frameCount = 0;
                        while (running && !drainDecoder()) ;
                        // Clearing rendering and releasing one extra render permit wakes the
                        // render thread from acquire, so it leaves its loop and sends end of
                        // stream to the encoder; join waits for that final drain.
                        rendering = false;
                        try {
                            renderPermits.release();
                            renderThread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Audio is copied only after the video is done, and only if the encoder's
                    // track was added, which means the muxer has started.
                    if (extractorAudioTrack >= 0 && muxerAudioTrack >= 0) {
                        ByteBuffer buffer = ByteBuffer.allocate(32768);
                        // If it is not ended, write the next sample .
                        while (running && !writeAudioSample(buffer)) ;
                        buffer.clear();
                    }
                    // Codecs are released on this thread after both loops, and onFinished is
                    // called only after that.
                    running = false;
                    releaseCodecs();
                    if (listener != null) {
                        listener.onFinished(outputPath);
                    }
                }
            });
            decodeThread.start();
            started = true;
        }
        return true;
    }

    /**
     * Write audio samples to the muxer in the decode thread.
     *
     * @param buffer The buffer for audio samples.
     * @return True if the audio has ended or has reached the last video sample, false if not.
     */
    private boolean writeAudioSample(ByteBuffer buffer) {
        // Samples earlier than the last video sample time are written; the first one at or past it
        // ends the copy unwritten, e.g. with lastSampleTime 5,000,000 a sample at 4,980,000 is
        // written and one at 5,010,000 stops the loop.
        buffer.clear();
        boolean needWrite = false;
        // extractorLock serializes use of the extractor shared with drainDecoder.
        synchronized (extractorLock) {
            extractor.selectTrack(extractorAudioTrack);
            int size = extractor.readSampleData(buffer, 0);
            if (size != -1) {
                int flags = extractor.getSampleFlags();
                audioInfo.size = size;
                audioInfo.flags = flags;
                audioInfo.presentationTimeUs = extractor.getSampleTime();
                audioInfo.offset = 0;
                needWrite = extractor.getSampleTime() >= lastSampleTime;
                if (!needWrite) {
                    muxer.writeSampleData(muxerVideoTrack, buffer, audioInfo);
                }
            }
            // advance returning false means no more samples, which also ends the loop.
            audioEnded = !extractor.advance();
        }
        return audioEnded || needWrite;
    }

    /**
     * Feeds one sample to the video decoder and hands the decoded frames to the render thread.
     *
     * @return Returns true if the input is ended or encoding is paused, false otherwise.
     */
    private boolean drainDecoder() {
        // Waits up to 4 ms for a free input buffer; if none is free, this pass only drains output.
        int trackIndex = decoder.dequeueInputBuffer(4000);
        boolean video = false;
        if (trackIndex >= 0) {
            ByteBuffer codecBuffer = inputBufferAt(decoder, trackIndex);
            codecBuffer.clear();
            synchronized (extractorLock) {
                extractor.selectTrack(extractorVideoTrack);
                int sampleSize = extractor.readSampleData(codecBuffer, 0);
                // readSampleData returns -1 at the end of the track, and an empty end-of-stream
                // buffer is queued then; otherwise lastSampleTime keeps the latest video time that
                // caps the audio copy.
                if (sampleSize != -1) {
                    lastSampleTime = extractor.getSampleTime();
                    decoder.queueInputBuffer(trackIndex, 0, sampleSize,
                            lastSampleTime, extractor.getSampleFlags());
                    extractor.advance();
                } else {
                    decoder.queueInputBuffer(trackIndex, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputEnded = true;
                }
            }
        }
        while (true) {
            int status = decoder.dequeueOutputBuffer(decodeInfo, 4000);
            if (status >= 0) {
                try {
                    // The permit is taken only while rendering and not paused, so the decoder is
                    // not blocked when GL setup failed.
                    if (!encoderPaused && rendering) {
                        encodePermits.acquire();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if ((decodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // The render thread has finished the previous frame.
                    decoder.releaseOutputBuffer(status, false);
                    return true;
                }
                videoInfo.set(decodeInfo.offset, decodeInfo.size, decodeInfo.presentationTimeUs, decodeInfo.flags);
                frameCount++;
                // The frame goes to the SurfaceTexture only while rendering is true, otherwise it
                // is dropped; the render permit then wakes the render thread.
                decoder.releaseOutputBuffer(status, rendering);
                renderPermits.release();
                continue;
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            } else if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (encoderPaused) {
                    // Encoding is paused
                    return true;
                } else if (!inputEnded) {
                    // No more output available for now
                    break;
                }
                // After end of input, waits for the decoder's end-of-stream buffer.
            }
        }
        // Reached only through the break, so this returns false.
        return video;
    }

    /**
     * Transfers video frames out of the video encoder and write it out to the muxer.
     *
     * @param endOfStream True if the input stream has ended, false if not.
     * @return Always false.
     */
    private boolean drainEncoder(boolean endOfStream) {
        // Called from the render thread with false after each frame and once with true after its
        // loop; with false it returns on the first try-again, with true it polls until the encoder
        // emits its end-of-stream buffer.
        if (endOfStream) {
            encoder.signalEndOfInputStream();
        }
        while (true) {
            int encodeTrack = encoder.dequeueOutputBuffer(encodeInfo, 4000);
            if (encodeTrack >= 0) {
                ByteBuffer buffer = outputBufferAt(encoder, encodeTrack);
                // Zero-size outputs are skipped; encoded video goes to the track index in
                // muxerAudioTrack, set in the format-change branch.
                if (encodeInfo.size > 0) {
                    try {
                        muxer.writeSampleData(muxerAudioTrack, buffer, encodeInfo);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                encoder.releaseOutputBuffer(encodeTrack, false);
                if ((encodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            } else if (encodeTrack == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Get the format of the encoder output
                MediaFormat newFormat = encoder.getOutputFormat();

                // MediaMuxer accepts no new tracks after start, so the audio track from
                // setupCodecs and this one are all it will hold.
                muxerAudioTrack = muxer.addTrack(newFormat);
                muxer.start();

                synchronized (muxerLock) {
                    muxerLock.notifyAll();
                }
            } else if (encodeTrack == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
            }
        }
        return false;
    }

    // 渲染线程：将解码后的画面绘制到编码器的输入 Surface
    private void renderLoop() {
        // The semaphores are created here, on the render thread, before GL is set up on the
        // encoder input surface.
        renderPermits = new Semaphore(0);
        encodePermits = new Semaphore(1);
        if (!glRenderer.init(new FrameListener(), new ErrorListener(), encoderSurface)) {
            // Lets the decode thread go on without waiting for frames to be drawn.
            rendering = false;
            encodePermits.release();
            return; // 渲染环境初始化失败
        }
        if (renderer == null) {
            renderer = new RenderChain(null);
        }
        renderer.init();
        renderer.setSize(outWidth, outHeight);

        while (rendering) {
            try {
                // Blocks until the decode thread has released a frame to the SurfaceTexture or
                // signalled the end.
                renderPermits.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (rendering) {
                // updateTexImage latches the newest frame into textureId, and its transform matrix
                // is copied into the renderer before drawing.
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(renderer.getMatrix());
                renderer.draw(textureId);
                // mapTimestamp gives microseconds, passed here as nanoseconds, so encoded frames
                // carry the speed-adjusted timeline; the encoder is drained before swapBuffers
                // submits this frame.
                long timestamp = mapTimestamp(videoInfo.presentationTimeUs);
                glRenderer.setPresentationTime(glRenderer.getEglSurface(), timestamp * 1000);
                drainEncoder(false);

                glRenderer.swapBuffers(glRenderer.getEglSurface());
            }
            if (listener != null) {
                // Duration goes from milliseconds to microseconds to match the presentation time,
                // which is still the source time.
                listener.onProgress(getDurationUs() * 1000, videoInfo.presentationTimeUs);
            }
            // Returning the permit lets the decode thread pass the next frame; it is also returned
            // on the final wake-up.
            encodePermits.release();
        }
        // Sends end of stream and drains until the encoder's last buffer reaches the muxer, then
        // frees GL resources.
        drainEncoder(true);
        renderer.release();
        glRenderer.release(glRenderer.getEglSurface(), glRenderer.getEglContext());
    }

    /**
     * 将录制视频中的时间戳按所在片段的速度换算为输出视频中的时间戳，单位微秒
     */
    private long mapTimestamp(long originalTimestamp) {
        // The recorder stores startMillis as the segment's start in the recording and endMillis as
        // its length, both in microseconds, startTime as its speed-adjusted length and duration as
        // its output start, both in seconds; a 4,000,000 µs segment at speed 2 has startTime 2.0,
        // so a frame 1,000,000 µs into it maps to 0.5 s plus its output start, times 1,000,000.
        // Times in no segment map to 0.
        long time = 0;
        for (VideoSegment segment : segments) {
            long start = segment.startMillis;
            long end = segment.startMillis + segment.endMillis;
            if (originalTimestamp >= start && originalTimestamp < end) {
                time = (long) (((originalTimestamp - segment.startMillis) * 1.0f / segment.endMillis
                        * segment.startTime + segment.duration) * 1000f * 1000f);
            }
        }
        return time;
    }

    public long getDurationUs() {
        return durationUs;
    }

    /**
     * Release decoder, encoder, extractor and muxer.
     */
    private void releaseCodecs() {
        // Only a started muxer is stopped, judged by the encoder track index being set, since
        // MediaMuxer.stop throws on a muxer that never started.
        if (!started) {
            return;
        }
        if (decoder != null) {
            decoder.stop();
            decoder.release();
            decoder = null;
        }
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (muxer != null && muxerAudioTrack >= 0) {
            try {
                muxer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        if (muxer != null) {
            try {
                muxer.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            muxer = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        started = false;
        muxerAudioTrack = -1;
        extractorVideoTrack = -1;
        muxerVideoTrack = -1;
        extractorAudioTrack = -1;
    }

    /**
     * Gets a codec input buffer on all API levels
     */
    private ByteBuffer inputBufferAt(MediaCodec codec, int index) {
        // getInputBuffer(int) exists from API 21; older releases index into the buffer array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getInputBuffer(index);
        }
        return codec.getInputBuffers()[index];
    }

    /**
     * Gets a codec output buffer on all API levels
     */
    private ByteBuffer outputBufferAt(MediaCodec codec, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getOutputBuffer(index);
        }
        return codec.getOutputBuffers()[index];
    }
}
