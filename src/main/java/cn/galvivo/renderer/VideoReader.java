/*
 * Reads a video file through FFMpegVideoDecoder, giving its duration, size and rotation and its
 * decoded frames as Bitmaps. The constructor prepares the decoder and records a failure in
 * prepareSuccess instead of throwing, so callers should check that flag before reading. close
 * releases the decoder and sets the field to null, so any call after close throws
 * NullPointerException.
 */
package cn.galvivo.renderer;

import android.graphics.Bitmap;

import cn.galvivo.renderer.library.video.FFMpegVideoDecoder;
import cn.galvivo.renderer.library.video.VideoFrame;

public class VideoReader {

    private FFMpegVideoDecoder mFFMpegVideoDecoder;
    public boolean prepareSuccess = true;

    public VideoReader(String path) {
        mFFMpegVideoDecoder = new FFMpegVideoDecoder().init(path);
        try {
            mFFMpegVideoDecoder.prepare();
        }
        catch (Exception e) {
            prepareSuccess = false;
        }
    }

    public double getDuration() {
        return mFFMpegVideoDecoder.getVideoDuration().getSeconds();
    }

    public void seekToTime(double time) {
        mFFMpegVideoDecoder.seekSecond(time);
    }

    public void seekToCloset(double time) {
        mFFMpegVideoDecoder.seekToClosestSync(time);
    }

    public Bitmap nextFrame() {
        // Returns null when the decoder yields no frame; otherwise the Bitmap is taken before the
        // native frame is destroyed.
        VideoFrame videoFrame = mFFMpegVideoDecoder.getNextFrame();
        if (videoFrame == null) {
            return null;
        }

        Bitmap bitmap =  videoFrame.getImage();
        videoFrame.__destroy__();

        return bitmap;
    }

    public int getDegree() {
        // Turns degrees into rounded quarter turns: 90 gives 1, 270 gives 3, and 100 gives 1.11,
        // which rounds to 1.
        double cycle = (double)mFFMpegVideoDecoder.getDegree() / 90;
        return (int)Math.round(cycle);
    }

    public int getVideoWidth() {
        return mFFMpegVideoDecoder.getWidth();
    }

    public int getVideoHeight() {
        return mFFMpegVideoDecoder.getHeight();
    }

    public void close() {
        mFFMpegVideoDecoder.__destroy__();
        mFFMpegVideoDecoder = null;
    }

}
