/*
 * Plain mutable holder of one video's reader, paths, crop rectangle, size and timing, handed to
 * the thumb bar.
 */
package com.galmelix.zhang.videothumbbar;

import android.graphics.RectF;

import cn.galvivo.renderer.VideoReader;

public class VideoInfo2 {
    public VideoReader reader;
    public String videoPath;
    public RectF cropRect;
    public int width;
    public float height;
    public float position;
    public float duration;
    public String thumbPath;
}
