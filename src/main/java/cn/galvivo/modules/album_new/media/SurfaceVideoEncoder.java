/*
 * Sets up an H.264 ("video/avc") encoder that takes its frames from an input Surface instead of
 * byte buffers, on top of the base MediaEncoder. Callers build a format with createFormat and pass
 * it to prepare, which runs the base preparation and then asks the codec for its input surface.
 * Frames are drawn into getInputSurface, signalEndOfStream ends input on that surface, and stop
 * drains the remaining output before the base stop and only then releases the surface. Bit rate,
 * the profile switch and the fallback size all come from the shared MediaSingleInstance settings.
 */
package cn.galvivo.modules.album_new.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.ui.view.camera.MediaEncoder;

public class SurfaceVideoEncoder extends MediaEncoder {
    private int width;
    private int height;
    private Surface inputSurface;
    private static final MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);


    /**
     * The width and height given here are used only by createFormat; onPrepareFailed takes its
     * size from the shared instance instead.
     */
    public SurfaceVideoEncoder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Null until prepare has run, and null again after stop.
     */
    public Surface getInputSurface() {
        return inputSurface;
    }

    @Override
    public void stop() {
        // force a final drain
        drain(true);
        // The drain runs before the base stop so output still queued in the codec is collected
        // first; the surface is released only after the codec has stopped.
        super.stop();
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    @Override
    public void prepare(MediaFormat mediaFormat) {
        super.prepare(mediaFormat);
        // MediaCodec allows createInputSurface only after configure and before start, so it has to
        // follow the base preparation.
        inputSurface = codec.createInputSurface();
    }

    public MediaFormat createFormat() {
        // COLOR_FormatSurface tells the encoder its input comes from a Surface. At 20 fps, an
        // I-frame interval of 2 seconds gives a key frame about every 40 frames.
        MediaFormat format = MediaFormat.createVideoFormat(getMimeType(), width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, MediaSingleInstance.INSTANCE.bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 20);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        // Main profile is requested only when profile_type is positive and some encoder reports
        // AVC Main at or above the queried level; otherwise the encoder's default profile is used.
        if (MediaSingleInstance.INSTANCE.profile_type > 0
                && supportsProfile("video/avc", MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCLevel4)) {
            format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
            format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel3);
        }
        return format;
    }

    public boolean supportsProfile(String mimeType, int profile, int level) {
        return hasCodec(mimeType, true, profile, level);
    }

    /**
     * Builds a fresh list of regular codecs and skips those whose direction (encoder or decoder)
     * differs from isEncoder. getCapabilitiesForType throws IllegalArgumentException for a type
     * the codec lacks; that is caught so the scan moves to the next codec. The method returns true
     * on the first matching entry.
     */
    private boolean hasCodec(String mimeType, boolean isEncoder, int profile, int level) {
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);

        for (MediaCodecInfo info : mcl.getCodecInfos()) {
            if (isEncoder != info.isEncoder()) continue;
            try {
                MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(mimeType);
                for (MediaCodecInfo.CodecProfileLevel lvl : caps.profileLevels) {
                    if (lvl.profile == profile) {
                        // for 3gpp, level 16 only counts when the requested level is at most 1
                        if (!mimeType.equalsIgnoreCase("video/3gpp") ||
                                lvl.level == level || // exact match OK
                                lvl.level != 16 ||
                                level <= 1) {
                            // For any type other than 3gpp the guard above always passes, so any
                            // reported level at or above the requested one matches. For 3gpp, a
                            // reported level of 16 is accepted only on an exact match or when the
                            // requested level is at most 1.
                            if (lvl.level >= level) {
                                return true;
                            }
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                // type is not supported
            }
        }
        return false;
    }

    @Override
    public void signalEndOfStream() {
        // A Surface-input codec ends its input with signalEndOfInputStream, not by queuing an
        // end-of-stream buffer.
        codec.signalEndOfInputStream();
    }

    @Override
    public void onPrepareFailed() {
        // Same settings as createFormat, but with no profile or level and with the shared
        // createWidthPixel and createHeightPixel as the size. The codec is configured directly as
        // an encoder, and no input surface is created here.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(getMimeType(),
                MediaSingleInstance.INSTANCE.createWidthPixel, MediaSingleInstance.INSTANCE.createHeightPixel);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, MediaSingleInstance.INSTANCE.bitRate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 20);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    @Override
    public String getMimeType() {
        // The fixed MIME type used by createFormat and onPrepareFailed.
        return "video/avc";
    }
}
