/*
 * Trims, downscales and re-encodes a video file to AVC in an MP4, copying the audio track across
 * without re-encoding. start() runs prepare() to build the extractor, decoder, encoder and muxer,
 * then launches two threads. One thread feeds compressed samples to the decoder, whose frames land
 * on a SurfaceTexture. The other draws each frame through a RenderChain onto the encoder's input
 * surface and drains encoded output into the muxer. Two semaphores hand over one frame at a time;
 * after video, audio is copied up to the last video timestamp, then everything is released and the
 * listener gets the output path.
 */
package cn.galvivo.modules.album_new.transcode;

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

import cn.galvivo.consts.FilmDefaults;
import cn.galvivo.modules.album_new.media.GlShaderUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

/**
 * 裁剪 + 分辨率 + 码率
 *
 * 解码器的输出Surface是SurfaceTexture，而编码器是交给GL调用的
 */
public class VideoTranscoder {

    private String inputPath;
    private String outputPath;
    /**
     * Trim bounds in seconds, turned into microseconds by multiplying by 1000 * 1000; a value of 0
     * disables that bound.
     */
    private float trimStartSec;
    private float trimEndSec;
    private int bitrate;
    /**
     * Picks which FilmDefaults frame caps the output size; it only has an effect if set before
     * start().
     */
    public boolean fullScreen;

    /**
     * Track indices stay -1 when the source lacks that track or the muxer has not added it;
     * release() resets them to -1.
     */
    private int muxerAudioTrack = -1;
    private int muxerVideoTrack = -1;
    private int sourceAudioTrack = -1;
    private int sourceVideoTrack = -1;

    private int sourceWidth = 0;
    private int sourceHeight = 0;
    /**
     * Zero until prepare(), which then fills them from the source size before capping.
     */
    private int outputWidth = 0;
    private int outputHeight = 0;

    private MediaExtractor extractor;
    private MediaMuxer muxer;
    private MediaCodec encoder;
    private Surface encoderSurface;
    private MediaCodec decoder;
    private SurfaceTexture surfaceTexture;
    private GlPipeline glPipeline;
    private RenderChain renderChain;

    private Thread encodeThread;
    private Thread finishThread;
    private TranscodeListener listener;
    private boolean running = false;
    private boolean decodeEos = false;
    private boolean extractEos = false;
    private boolean started = false;
    private boolean encodeActive = false;

    /**
     * Serializes extractor use, since selectTrack, readSampleData and advance must not interleave
     * between callers.
     */
    private final Object extractLock = new Object();
    private final Object muxLock = new Object();
    /**
     * Held by both start() and prepare(); the nested lock is reentrant, so prepare() runs inside
     * start() without blocking.
     */
    private final Object startLock = new Object();
    private boolean paused = false;

    /**
     * Filled by the feed thread in dequeueOutputBuffer and read by the encode thread for the frame
     * timestamp.
     */
    private MediaCodec.BufferInfo decodeInfo;
    private MediaCodec.BufferInfo encodeInfo;
    private MediaCodec.BufferInfo sampleInfo;

    private int textureId;
    /**
     * frameReady counts frames waiting to be drawn; frameConsumed starts at 1 so the first decoded
     * frame can be released at once.
     */
    private Semaphore frameReady;
    private Semaphore frameConsumed;

    /**
     * Timestamp of the latest video sample queued to the decoder; audio copying stops once it
     * reaches this time.
     */
    private long lastSampleUs = 0;
    private long durationUs = 0;
    /**
     * When true, prepare() skips the encoder and muxer, and frames are only drawn.
     */
    private boolean decodeOnly;
    private boolean seekAllowed = true;
    private int decodedFrames = 0;
    /**
     * Makes the seek to trimStartSec happen only on the first feed.
     */
    private boolean needsSeek = true;

    /**
     * bitrate is in bits per second, as KEY_BIT_RATE expects; codecs are created later, in
     * prepare().
     */
    public VideoTranscoder(String inputPath, String outputPath, float trimStartSec, float trimEndSec, int bitrate) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.trimStartSec = trimStartSec;
        this.trimEndSec = trimEndSec;
        this.bitrate = bitrate;
        glPipeline = new GlPipeline();

        decodeInfo = new MediaCodec.BufferInfo();
        encodeInfo = new MediaCodec.BufferInfo();
        sampleInfo = new MediaCodec.BufferInfo();
    }

    public void setListener(TranscodeListener l) {
        this.listener = l;
    }

    /**
     * Scans every track, keeping the last audio and last video index. For the video track it
     * builds the decoder and, unless decodeOnly is set, sizes and configures the AVC encoder. It
     * only returns true; failures surface as exceptions.
     */
    private boolean prepare()
            throws IOException {
        synchronized (startLock) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            int rotation = 0;
            retriever.setDataSource(inputPath);
            extractor = new MediaExtractor();
            extractor.setDataSource(inputPath);

            int trackCount = extractor.getTrackCount();
            for (int index = 0; index < trackCount; ++index) {
                MediaFormat format = extractor.getTrackFormat(index);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio")) {
                    sourceAudioTrack = index;
                } else if (mime.startsWith("video")) {
                    sourceVideoTrack = index;

                    int frameRate = extractor.getTrackFormat(sourceVideoTrack).getInteger(
                            MediaFormat.KEY_FRAME_RATE);
                    // A zero frame rate falls back to 24 so the encoder format gets a usable rate.
                    if (frameRate == 0) {
                        frameRate = 24;
                    }
                    // The metadata duration is in milliseconds, which is why onProgress later
                    // multiplies it by 1000.
                    durationUs = Long.valueOf(retriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    String rotationString = retriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    if (rotationString != null) {
                        rotation = Integer.valueOf(rotationString);
                    }
                    // For 90 or 270 degree rotation the stored width and height are swapped, so
                    // the output is sized for the upright picture.
                    if (rotation == 90 || rotation == 270) {
                        sourceHeight = format.getInteger(MediaFormat.KEY_WIDTH);
                        sourceWidth = format.getInteger(MediaFormat.KEY_HEIGHT);
                    } else {
                        sourceWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                        sourceHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    }

                    decoder = MediaCodec.createDecoderByType(mime);
                    textureId = GlShaderUtils.createTexture(true);
                    surfaceTexture = new SurfaceTexture(textureId);
                    // The decoder renders into a Surface over this SurfaceTexture, so frames are
                    // read on the encode thread through updateTexImage rather than from output
                    // buffers.
                    decoder.configure(format, new Surface(surfaceTexture), null, 0);

                    if (!decodeOnly) {
                        if (outputWidth == 0 || outputHeight == 0) {
                            outputWidth = sourceWidth;
                            outputHeight = sourceHeight;
                        }

                        int maxSizeW;
                        int maxSizeH;
                        if(fullScreen) {
                            maxSizeW = FilmDefaults.wideLargeFrame.width();
                            maxSizeH = FilmDefaults.wideLargeFrame.height();
                        }
                        else {
                            maxSizeW = FilmDefaults.portrait720Frame.width();
                            maxSizeH = FilmDefaults.portrait720Frame.height();
                        }
                        // Only a size strictly below the cap on both axes is kept unchanged.
                        if(outputWidth < maxSizeW && outputHeight < maxSizeH) {
                        }
                        else {
                            // With a 720 by 1280 cap, a 1920 by 1080 source exceeds only the
                            // width: width becomes 720 and height 720 / 1.777 = 405, which the
                            // even check below turns into 406.
                            float ratio = (float) outputWidth / outputHeight;
                            float tarRatio = (float) maxSizeW / maxSizeH;
                            if(outputWidth > maxSizeW && outputHeight > maxSizeH) {
                                if(ratio > tarRatio) {
                                    outputWidth = maxSizeW;
                                    outputHeight = (int) ((float) outputWidth / ratio);
                                }
                                else if(ratio < tarRatio) {
                                    outputHeight = maxSizeH;
                                    outputWidth = (int) ((float) outputHeight * ratio);
                                }
                            }
                            else if(outputWidth > maxSizeW) {
                                outputWidth = maxSizeW;
                                outputHeight = (int) ((float) outputWidth / ratio);
                            }
                            else if(outputHeight > maxSizeH) {
                                outputHeight = maxSizeH;
                                outputWidth = (int) ((float) outputHeight * ratio);
                            }
                        }

                        // Odd dimensions are bumped up by one because 4:2:0 chroma halves each
                        // dimension.
                        if (outputWidth % 2 != 0)
                            ++outputWidth;
                        if (outputHeight % 2 != 0)
                            ++outputHeight;

                        MediaFormat encodeFormat = MediaFormat.createVideoFormat(
                                MediaFormat.MIMETYPE_VIDEO_AVC,
                                outputWidth, outputHeight);
                        // Surface color format means frames arrive through the input surface
                        // created below, not through input buffers.
                        encodeFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                        encodeFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                        encodeFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                        // KEY_I_FRAME_INTERVAL is in seconds, so at 30 fps key frames are 300
                        // seconds apart.
                        encodeFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, frameRate * 10);

                        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        encoder.configure(encodeFormat, null, null,
                                MediaCodec.CONFIGURE_FLAG_ENCODE);
                        // The input surface must be created after configure and before
                        // encoder.start().
                        encoderSurface = encoder.createInputSurface();

                        Bundle bundle = new Bundle();
                        bundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
                        encoder.setParameters(bundle);
                    }
                }
            }

            // The audio track is added with the source format, so samples are copied as-is; the
            // video track is added only once the encoder reports its output format.
            if (!decodeOnly) {
                muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                if (sourceAudioTrack >= 0) {
                    MediaFormat format = extractor.getTrackFormat(sourceAudioTrack);
                    muxerAudioTrack = muxer.addTrack(format);
                }
            }

            return true;
        }
    }

    public boolean start() throws IOException {
        synchronized (startLock) {
            // A second call while started does nothing and still returns true.
            if (!started) {

                if(!prepare()) {
                    return false;
                }

                paused = false;
                decodeEos = false;
                decodeEos = false;
                encodeActive = true;

                // The encoder starts after decoder.start(), and both start before the threads
                // exist, so neither thread touches an unstarted codec.
                decoder.start();
                if (!decodeOnly)
                    encoder.start();

                // Created before either thread starts, so the feed thread never finds them null.
                frameReady = new Semaphore(0);
                frameConsumed = new Semaphore(1);
                encodeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        encodeLoop();
                    }
                });
                encodeThread.start();

                running = true;
                // Runs the feed loop, then stops the encode thread. Clearing encodeActive and
                // releasing frameReady wakes it from acquire so it can exit its loop, drain the
                // encoder and be joined.
                finishThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (sourceVideoTrack >= 0) {
                            decodedFrames = 0;
                            while (running) {
                                if (feedDecoder())
                                    break;
                            }

                            encodeActive = false;
                            try {
                                frameReady.release();
                                encodeThread.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // 视频编码完成、混合器已启动后再写入音频
                        if (sourceAudioTrack >= 0 && muxerVideoTrack >= 0) {
                            // One 32 KiB buffer is reused for every audio sample.
                            ByteBuffer buffer = ByteBuffer.allocate(1024 * 32);
                            while (running) {
                                if (writeExtractedSample(buffer))
                                    break;
                            }
                            ((Buffer) buffer).clear();
                        }

                        // onFinished is called on this thread after release, whichever way the
                        // loops ended.
                        running = false;
                        release();
                        if (listener != null) {
                            listener.onFinished(outputPath);
                        }
                    }
                });
                finishThread.start();

                started = true;
            }
            return true;
        }
    }

    /**
     * Copies one audio sample and returns true when audio is done. With trimStartSec 2, a sample
     * at 2.5 s is written at 0.5 s, while a sample at 1.5 s is dropped.
     */
    private boolean writeExtractedSample(ByteBuffer buffer) {
        ((Buffer) buffer).clear();
        boolean finished = false;
        boolean eos = false;
        synchronized (extractLock) {
            extractor.selectTrack(sourceAudioTrack);

            int sampleSize = extractor.readSampleData(buffer, 0);
            if (sampleSize != -1) {
                int inputFlags = extractor.getSampleFlags();
                sampleInfo.size = sampleSize;
                sampleInfo.flags = inputFlags;
                sampleInfo.presentationTimeUs = extractor.getSampleTime();
                sampleInfo.offset = 0;

                // 音频到达最后一个视频帧的时间即结束
                eos = extractor.getSampleTime() >= lastSampleUs;
                if (trimStartSec > 0) {
                    if (sampleInfo.presentationTimeUs > trimStartSec * 1000 * 1000) {
                        sampleInfo.presentationTimeUs -= trimStartSec * 1000 * 1000;
                        muxer.writeSampleData(muxerAudioTrack, buffer, sampleInfo);
                    }
                } else {
                    muxer.writeSampleData(muxerAudioTrack, buffer, sampleInfo);
                }
            }

            // advance() returns false when no samples remain.
            extractEos = !extractor.advance();
            if (trimEndSec > 0 && trimEndSec * 1000 * 1000 < extractor.getSampleTime()) {
                extractEos = true;
            }
        }

        if (extractEos || eos) {
            finished = true;
        }
        return finished;
    }

    /**
     * Queues at most one input sample, then hands every ready decoded frame to the encode thread.
     * Returns true once input is exhausted and the decoder has nothing pending, or when paused.
     */
    private boolean feedDecoder() {
        int index = decoder.dequeueInputBuffer(4000);
        if (index >= 0) {
            ByteBuffer buffer = getInputBuffer(decoder, index);
            ((Buffer) buffer).clear();
            synchronized (extractLock) {
                extractor.selectTrack(sourceVideoTrack);
                if (needsSeek) {
                    if (trimStartSec != 0f) {
                        // SEEK_TO_CLOSEST_SYNC lands on a key frame at or before the trim start,
                        // so the first decoded frames may lie earlier than trimStartSec.
                        extractor.seekTo((long) (trimStartSec * 1000 * 1000),
                                MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    }
                    needsSeek = false;
                }

                int sampleSize = extractor.readSampleData(buffer, 0);
                // Without a sample nothing is queued, but advance() below still reports end of
                // input.
                if (sampleSize != -1) {
                    lastSampleUs = extractor.getSampleTime();
                    decoder.queueInputBuffer(index, 0, sampleSize,
                            lastSampleUs, extractor.getSampleFlags());
                }
                decodeEos = !extractor.advance();
                if (trimEndSec > 0 && lastSampleUs > trimEndSec * 1000 * 1000) {
                    decodeEos = true;
                }
            }
        }

        while (true) {
            index = decoder.dequeueOutputBuffer(decodeInfo, 4000);
            if (index >= 0) {
                // 等待编码线程处理完上一帧
                try {
                    if (!paused) {
                        frameConsumed.acquire();
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                decodedFrames++;
                // Passing true renders the buffer to the SurfaceTexture; frameReady then wakes the
                // encode thread to draw it.
                decoder.releaseOutputBuffer(index, true);
                frameReady.release();
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Returns only when no output is ready, so a frame arriving during the 4 ms wait
                // is still handled in this call.
                return decodeEos || paused;
            }
        }
    }

    /**
     * Writes all ready encoded buffers to the muxer and returns false once none is ready. The
     * encoder reports its output format before any data, so the muxer starts before the first
     * write.
     */
    private boolean drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            encoder.signalEndOfInputStream();
        }

        int index;
        while (true) {
            index = encoder.dequeueOutputBuffer(encodeInfo, 4000);
            if (index >= 0) {
                ByteBuffer buffer = getOutputBuffer(encoder, index);
                // Zero-size buffers, such as one carrying only a flag, are released without
                // writing.
                if (encodeInfo.size > 0) {
                    muxer.writeSampleData(muxerVideoTrack, buffer, encodeInfo);
                }
                encoder.releaseOutputBuffer(index, false);
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = encoder.getOutputFormat();
                muxerVideoTrack = muxer.addTrack(format);
                muxer.start();
                // Wakes any thread waiting for the muxer to start.
                synchronized (muxLock) {
                    muxLock.notifyAll();
                }
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            }
        }
    }

    private class FrameListener implements GlPipeline.FrameListener {
        @Override
        public void onDrawFrame() {
            if (!decodeOnly) {
                drainEncoder(false);
            }
        }
    }

    /**
     * A GL failure ends the encode loop; the release wakes it if it is blocked on frameReady.
     */
    private class ErrorListener implements GlPipeline.ErrorListener {

        @Override
        public void onError() {
            encodeActive = false;
            frameReady.release();
        }
    }

    /**
     * Runs on the encode thread, making the GL context current against the encoder's input
     * surface. If GL setup fails it returns before the loop, so the feed thread is never woken
     * through frameConsumed.
     */
    private void encodeLoop() {
        if (!glPipeline.init(new FrameListener(), new ErrorListener(),
                encoderSurface)) {
            return;
        }

        // With no chain supplied, a single stage draws straight to the encoder surface.
        if (renderChain == null) {
            renderChain = new RenderChain(null);
        }
        renderChain.init();
        renderChain.setSize(outputWidth, outputHeight);

        while (encodeActive) {
            try {
                frameReady.acquire();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            if (encodeActive) {
                surfaceTexture.updateTexImage();
                // The SurfaceTexture writes its transform into the chain's matrix array before
                // drawing.
                surfaceTexture.getTransformMatrix(renderChain.getMatrix());
                renderChain.draw(textureId);
                // Converts the frame time to nanoseconds and shifts it by the trim start. A frame
                // at 3,500,000 µs with trimStartSec 2 gives 3.5e9 - 2e9 = 1.5e9 ns, so the output
                // starts near zero.
                glPipeline.setPresentationTime(glPipeline.getEglSurface(),
                        (long) (decodeInfo.presentationTimeUs * 1000 - trimStartSec * 1000 * 1000 * 1000)); //EGL 时间戳 单位：ns

                if (!decodeOnly) {
                    drainEncoder(false);
                }
                // Swapping buffers submits the drawn frame to the encoder.
                glPipeline
                        .swapBuffers(glPipeline.getEglSurface());
            }
            if (listener != null) {
                // Both values are in microseconds: the duration in milliseconds times 1000, and
                // the frame's untrimmed time.
                listener.onProgress(getDurationUs() * 1000, decodeInfo.presentationTimeUs) ;
            }
            // Released even after encodeActive turns false, so a feed thread waiting on it can go
            // on.
            frameConsumed.release();
        }

        // Signals end of input and drains what the encoder still holds before GL teardown.
        if (!decodeOnly) {
            drainEncoder(true);
        }

        renderChain.release();
        glPipeline.release(glPipeline.getEglSurface(), glPipeline.getEglContext());
    }

    public long getDurationUs() {
        return durationUs;
    }

    /**
     * Does nothing unless start() completed. The muxer is stopped only when a video track was
     * added, because stopping a muxer that never started throws; release() is still attempted in
     * any case.
     */
    private void release() {
        if (started) {
            if (decoder != null) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }
            if (!decodeOnly) {
                if (encoder != null) {
                    encoder.stop();
                    encoder.release();
                    encoder = null;
                }
            }
            if (!decodeOnly) {
                if (muxer != null) {
                    if (muxerVideoTrack >= 0) {
                        try {
                            muxer.stop();
                        } catch (IllegalStateException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (muxer != null) {
                    try {
                        muxer.release();
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                    muxer = null;
                }
            }
            if (extractor != null) {
                extractor.release();
            }
            started = false;
            muxerVideoTrack = -1;
            sourceVideoTrack = -1;
            muxerAudioTrack = -1;
            sourceAudioTrack = -1;
        }
    }


    /**
     * Before Lollipop the codec exposes buffers only as an array indexed by buffer index.
     */
    private ByteBuffer getInputBuffer(MediaCodec codec, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getInputBuffer(index);
        } else {
            return codec.getInputBuffers()[index];
        }
    }

    private ByteBuffer getOutputBuffer(MediaCodec codec, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return codec.getOutputBuffer(index);
        } else {
            return codec.getOutputBuffers()[index];
        }
    }

    /**
     * Both callbacks run on transcoder threads: onProgress on the encode thread, onFinished on the
     * feed thread.
     */
    public interface TranscodeListener {
        void onProgress(long max, long progress);
        void onFinished(String path);
    }
}
