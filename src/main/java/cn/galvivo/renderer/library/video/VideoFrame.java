package cn.galvivo.renderer.library.video;

import android.graphics.Bitmap;

import cn.galvivo.renderer.library.foundation.NativeObject;

/**
 * One decoded video picture and its time. Destroying the frame leaves a bitmap already taken with
 * getImage() to its taker.
 */
public class VideoFrame extends NativeObject {
    private Bitmap image;
    private double seconds;

    public VideoFrame init(Bitmap image, double seconds) {
        this.image = image;
        this.seconds = seconds;
        return this;
    }

    public Bitmap getImage() {
        return image;
    }

    public double getSeconds() {
        return seconds;
    }

    @Override
    public synchronized void __destroy__() {
        super.__destroy__();
        image = null;
    }
}
