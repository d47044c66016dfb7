/*
 * H.264 video encoder that takes its frames from a Surface rather than from byte buffers. The
 * prepare override configures the codec and then creates that surface. The stop override drains to
 * end-of-stream before it releases the codec and the surface.
 */
package cn.galvivo.ui.view.camera;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

public class VideoEncoder extends MediaEncoder {

    private int width, height;
    private Surface inputSurface;

    public VideoEncoder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    @Override
    public void stop() {
        // Signals end of input and writes the remaining output; this must run before super.stop
        // releases the codec.
        drain(true);
        super.stop();
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    @Override
    public void prepare(MediaFormat format) {
        super.prepare(format);
        // MediaCodec requires createInputSurface to be called after configure and before start.
        inputSurface = codec.createInputSurface();
    }

    @Override
    public void onPrepareFailed() {
        //TODO failed to init encoder, handle it
    }

    public MediaFormat createMediaFormat () {
        MediaFormat format = MediaFormat.createVideoFormat(getMimeType(), width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 6000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
        // The interval is in seconds, so at 15 fps this gives a keyframe every 15 frames.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return format;
    }

    @Override
    public void signalEndOfStream() {
        codec.signalEndOfInputStream();
    }

    @Override
    public String getMimeType() {
        return MediaFormat.MIMETYPE_VIDEO_AVC;// "video/avc"
    }
}
