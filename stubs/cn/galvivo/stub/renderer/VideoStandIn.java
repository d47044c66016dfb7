package cn.galvivo.stub.renderer;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;

import cn.galvivo.renderer.library.video.AVRational;
import cn.galvivo.renderer.library.video.AVTime;
import cn.galvivo.renderer.library.video.AudioDecoder;
import cn.galvivo.renderer.library.video.AudioFrame;
import cn.galvivo.renderer.library.video.VideoFrame;

/**
 * Part of the stand-in for libvideo-renderer.so (see NativeRenderer): the FFmpeg video and audio
 * decoders. A file's size, rotation and length come from the platform's MediaMetadataRetriever,
 * and a video frame is the platform's picture at that time, passed through unchanged (a clear
 * picture of the video's size when the platform gives none). Audio is not decoded: an audio
 * decoder gives silent 16-bit PCM blocks for the file's length.
 */
public final class VideoStandIn {

    public static final double DEFAULT_FRAME_RATE = 25.0;
    public static final int AUDIO_BLOCK_SAMPLES = 1024;

    private VideoStandIn() {
    }

    public static <T> T initVideo(T decoder, String filePath) {
        NativeRenderer.put(decoder, "path", filePath);
        NativeRenderer.put(decoder, "position", 0.0);
        return decoder;
    }

    public static AudioDecoder initAudio(AudioDecoder decoder, String filePath) {
        initVideo(decoder, filePath);
        NativeRenderer.put(decoder, "outSampleRate", 44100);
        NativeRenderer.put(decoder, "outChannels", 2);
        return decoder;
    }

    /**
     * Opens the file and reads its size, rotation, length and frame rate; a file that isn't there
     * throws IllegalStateException.
     */
    public static void prepare(Object decoder) {
        String path = NativeRenderer.get(decoder, "path", null);
        if (path == null || !new File(path).isFile()) {
            throw new IllegalStateException("cannot open " + path);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        NativeRenderer.put(decoder, "retriever", retriever);
        NativeRenderer.put(decoder, "width", number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, 0));
        NativeRenderer.put(decoder, "height", number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, 0));
        NativeRenderer.put(decoder, "degree", number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, 0));
        NativeRenderer.put(decoder, "duration", number(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION, 0) / 1000.0);
        double rate = number(retriever, MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE, 0);
        NativeRenderer.put(decoder, "sourceFrameRate", rate > 0 ? rate : DEFAULT_FRAME_RATE);
        NativeRenderer.put(decoder, "position", 0.0);
        NativeRenderer.put(decoder, "prepared", Boolean.TRUE);
    }

    private static double number(MediaMetadataRetriever retriever, int key, double defaultValue) {
        String value = retriever.extractMetadata(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static void stop(Object decoder) {
        MediaMetadataRetriever retriever = NativeRenderer.get(decoder, "retriever", null);
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        NativeRenderer.put(decoder, "retriever", null);
        NativeRenderer.put(decoder, "prepared", Boolean.FALSE);
    }

    public static void seek(Object decoder, double seconds) {
        NativeRenderer.put(decoder, "position", Math.max(0, seconds));
    }

    public static void seekFrame(Object decoder, int frameIndex) {
        seek(decoder, frameIndex / sourceFrameRate(decoder));
    }

    public static double position(Object decoder) {
        return NativeRenderer.get(decoder, "position", 0.0);
    }

    public static int width(Object decoder) {
        return NativeRenderer.get(decoder, "width", 0.0).intValue();
    }

    public static int height(Object decoder) {
        return NativeRenderer.get(decoder, "height", 0.0).intValue();
    }

    public static double degree(Object decoder) {
        return NativeRenderer.get(decoder, "degree", 0.0);
    }

    public static double duration(Object decoder) {
        return NativeRenderer.get(decoder, "duration", 0.0);
    }

    public static AVTime durationTime(Object decoder) {
        return new AVTime(duration(decoder));
    }

    public static boolean isFinished(Object decoder) {
        return position(decoder) >= duration(decoder);
    }

    public static double sourceFrameRate(Object decoder) {
        return NativeRenderer.get(decoder, "sourceFrameRate", DEFAULT_FRAME_RATE);
    }

    /**
     * The rate frames are handed out at: the target rate when one was set, else the file's.
     */
    public static double targetFrameRate(Object decoder) {
        double target = NativeRenderer.get(decoder, "targetFrameRate", 0.0);
        return target > 0 ? target : sourceFrameRate(decoder);
    }

    public static int sourceFrameIndex(Object decoder) {
        return (int) Math.floor(position(decoder) * sourceFrameRate(decoder));
    }

    public static int targetFrameIndex(Object decoder) {
        return (int) Math.floor(position(decoder) * targetFrameRate(decoder));
    }

    public static AVRational timeBase(Object decoder) {
        return new AVRational(1, (int) Math.round(sourceFrameRate(decoder)));
    }

    /**
     * The picture at the current position, then the position moves one target frame on; null
     * once the position has reached the end.
     */
    public static VideoFrame nextVideoFrame(Object decoder) {
        MediaMetadataRetriever retriever = NativeRenderer.get(decoder, "retriever", null);
        if (retriever == null || isFinished(decoder)) {
            return null;
        }
        double seconds = position(decoder);
        boolean closestSync = NativeRenderer.get(decoder, "closestSync", Boolean.FALSE);
        Bitmap picture = retriever.getFrameAtTime((long) (seconds * 1000000),
                closestSync ? MediaMetadataRetriever.OPTION_CLOSEST_SYNC : MediaMetadataRetriever.OPTION_CLOSEST);
        if (picture == null) {
            picture = Bitmap.createBitmap(Math.max(1, width(decoder)), Math.max(1, height(decoder)), Bitmap.Config.ARGB_8888);
        }
        seek(decoder, seconds + 1 / targetFrameRate(decoder));
        return new VideoFrame().init(picture, seconds);
    }

    /**
     * A silent block of AUDIO_BLOCK_SAMPLES samples per channel; null at the end.
     */
    public static AudioFrame nextAudioFrame(AudioDecoder decoder) {
        if (NativeRenderer.get(decoder, "retriever", null) == null || isFinished(decoder)) {
            return null;
        }
        double seconds = position(decoder);
        int sampleRate = NativeRenderer.get(decoder, "outSampleRate", 44100);
        int channels = NativeRenderer.get(decoder, "outChannels", 2);
        seek(decoder, seconds + AUDIO_BLOCK_SAMPLES / (double) sampleRate);
        return new AudioFrame().init(new byte[AUDIO_BLOCK_SAMPLES * channels * 2], seconds);
    }
}
