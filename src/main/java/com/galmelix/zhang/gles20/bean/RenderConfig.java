/*
 * Settings shared by rendering and editing: frames, a colour that starts at black, a font path,
 * text, scale, duration, an offset and a selected index starting at -1. The static sizes are
 * shared by every instance.
 */
package com.galmelix.zhang.gles20.bean;

import android.graphics.Bitmap;
import android.graphics.Color;

import cn.galvivo.consts.AppConfig;

import java.io.File;
import java.util.List;

public class RenderConfig {

    public List<Bitmap> frames;
    public int color = Color.BLACK;
    public String fontPath;
    public String text;
    //默认容器的大小
    public static int defaultSize = 180;
    public static int defaultSpacing = 100;
    //编辑时画布的初始大小
    public static int canvasWidth = 1452;
    public static int canvasPadding = 80;
    //编辑时的缩放
    public float scale;
    //总时长
    public int duration;
    public int offset = 0;

    public int selectedIndex = -1;

    public RenderConfig() {
        text = "";
        // AppConfig.rootDir is read once here, so changing it later leaves the font path of any
        // existing config as it was.
        fontPath = AppConfig.rootDir + "local" + File.separator + "MFYanSong-Regular.ttf";
    }
}
