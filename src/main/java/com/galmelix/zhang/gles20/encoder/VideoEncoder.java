/*
 * Records frames to the file named by config.getText(), through a RecordingSession whose video
 * track input surface is wrapped in an EGL window. start builds the format, the recorder and the
 * EGL context, and must be called first. Each writeFrame stamps and presents what has been drawn
 * to that surface, and stop releases EGL before the recorder.
 */
package com.galmelix.zhang.gles20.encoder;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLExt;

import cn.galvivo.modules.album_new.media.RecordingSession;
import cn.galvivo.modules.studio.util.gl.egl.EglCore;
import com.galmelix.zhang.gles20.bean.ClipInfo;

import java.io.File;

public class VideoEncoder implements Encoder {

    public ClipInfo config;

    public RecordingSession recorder;

    public EglCore renderer;

    public int frameIndex = 0;

    public VideoEncoder(ClipInfo config) {
        this.config = config;
    }

    @Override
    public void start() throws Exception {
        recorder = new RecordingSession(config.getClipRect().width(), config.getClipRect().height(), false, new File(config.getText()));
        MediaFormat format = recorder.getVideoTrack().createFormat();
        format.setInteger(MediaFormat.KEY_FRAME_RATE,15);
        format.setInteger(MediaFormat.KEY_BIT_RATE,config.limit);
        // Main profile is set only when offset is positive and the track reports support for it;
        // otherwise no profile is set here.
        if((config.offset > 0)){
            if(recorder.getVideoTrack().supportsProfile("video/avc",
                    MediaCodecInfo.CodecProfileLevel.AVCProfileMain,MediaCodecInfo.CodecProfileLevel.AVCLevel4)){
                format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
                format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel3);
            }
        }
        recorder.start(format,null);

        frameIndex = 0;
        // The window surface comes from the track's input surface after recorder.start, and it is
        // made current so that GL drawing lands in the encoder.
        renderer = EglCore.create(true,null);
        renderer.createWindowSurface(recorder.getVideoTrack().getInputSurface());
        renderer.makeCurrent();
    }

    @Override
    public void writeFrame(byte[] data) throws Exception {
        // Frame time in ms is frameIndex × 1000 / getLevel(), which is then scaled by 10^6 to the
        // nanoseconds that eglPresentationTimeANDROID takes. With a level of 15, frame 3 falls at
        // 200 ms, which is 200,000,000 ns.
        double line = frameIndex * (1000.0 / config.getLevel());
        long timestamp = Math.round(line * 1000.0 * 1000.0);
        EGLExt.eglPresentationTimeANDROID(renderer.getEglEnvironment().getDisplay(),renderer.getWindowSurface().getEglSurface(),timestamp);
        renderer.swapBuffers();
        recorder.getFrameSync().setReady(true);
        frameIndex += 1;
    }

    @Override
    public void stop() throws Exception {
        renderer.release();
        recorder.stop();
    }
}
