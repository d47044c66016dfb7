package cn.galvivo.modules.album_new.model.bean;

import android.graphics.Matrix;

/**
 * A crop of a clip: the source and output files, the kept range (seconds), the output size and
 * frame rate, the transform from the source frame, whether the sound is kept, and the thumbnail
 * written for it.
 */
public class VideoCropBean {
    public String inPath;
    public String outPath;
    public String thumbPath;
    public float startTime;
    public float endTime;
    public int targetWidth;
    public int targetHeight;
    public int targetRrameRate;
    public Matrix matrix;
    public boolean audio;
    public boolean forHead;
}
